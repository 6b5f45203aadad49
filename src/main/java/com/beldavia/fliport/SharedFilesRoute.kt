/*
 * Builds the shared-files screen for one project from the route's string arguments and the current
 * login state. That state decides both the uploader name passed down and whether deletion is
 * allowed, so only an admin session gets canDelete set to true.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.manager.SharedFilesScreen
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthState

@Composable
fun AnimatedContentScope.SharedFilesRoute(
    backStackEntry: NavBackStackEntry,
    adminViewModel: AdminViewModel,
    navController: NavHostController,
    authState: State<AuthState>,
) {
    // A missing argument becomes an empty string rather than null, so the screen always receives
    // non-null ids.
    val projectId = backStackEntry.arguments?.getString("projectId").orEmpty()
    val clientId = backStackEntry.arguments?.getString("clientId").orEmpty()
    val clientName = backStackEntry.arguments?.getString("clientName").orEmpty()
    // Reading authState.value during composition makes a later state change recompose this route
    // and recompute the flags.
    val isRealAdmin = authState.value is AuthState.AdminLoggedIn
    // The admin name falls back from display name to username to "Admin", so a blank display name
    // with username "ops" gives "ops". A manager falls back from name to email, and any other
    // state shows "Studio".
    val displayName = when (val s = authState.value) {
        is AuthState.AdminLoggedIn -> s.settings.adminDisplayName.ifBlank { s.settings.adminUsername }.ifBlank { "Admin" }
        is AuthState.ManagerLoggedIn -> s.manager.name.ifBlank { s.manager.email }
        else -> "Studio"
    }
    SharedFilesScreen(
        projectId = projectId,
        clientId = clientId,
        clientName = clientName,
        uploaderName = displayName,
        adminViewModel = adminViewModel,
        canDelete = isRealAdmin,
        onBack = { navController.popBackStack() },
    )
}
