/*
 * Shows the admin shell screen and wires its navigation callbacks. The route function builds an
 * AdminShellEntry from the view models, preferences repository and nav controller, then invokes
 * it. On first composition it runs adminInitEffect once, then renders AdminShell. The view-as
 * callback launches the preference write without waiting for it, then switches the client view
 * model and navigates at once, so navigation can happen before the write completes.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.navigation.Routes
import com.beldavia.fliport.ui.admin.AdminShell
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import kotlinx.coroutines.launch

/**
 * Holds only references to shared collaborators, so building a new one on every recomposition
 * keeps no state between calls.
 */
private class AdminShellEntry(
    private val adminViewModel: AdminViewModel,
    private val prefsRepo: PreferencesRepository,
    private val clientViewModel: ClientViewModel,
    private val navController: NavHostController,
    private val authViewModel: AuthViewModel
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // This scope is cancelled when the composable leaves composition, which would also cancel
        // a view-as preference write that has not finished.
        val shellScope = rememberCoroutineScope()

        // The Unit key runs the init effect on entering composition, not on each recomposition.
        LaunchedEffect(Unit) {
            adminInitEffect(adminViewModel, prefsRepo, clientViewModel, navController)
        }

        // Most admin destinations are plain route strings; only the chat and client view routes
        // are built by Routes from the client id and name.
        AdminShell(
            adminViewModel = adminViewModel,
            authViewModel = authViewModel,
            onNavigateToQuotes = {
                navController.navigate("admin_quotes")
            },
            onNavigateToServices = {
                navController.navigate("admin_services")
            },
            onNavigateToSettings = {
                navController.navigate("admin_settings")
            },
            onNavigateToActivity = {
                navController.navigate("admin_activity")
            },
            onNavigateToAdvertising = {
                navController.navigate("admin_advertising")
            },
            onNavigateToStatistics = {
                navController.navigate("admin_statistics")
            },
            onNavigateToChat = { clientId, clientName ->
                navController.navigate(Routes.adminChat(clientId, clientName))
            },
            onViewAsClient = { clientId, clientName ->
                // Persist the view-as client, switch the client model into admin view-as mode and open the client view
                shellScope.launch {
                    enterClientViewAs(prefsRepo, clientId, clientName)
                }
                clientViewModel.setAdminViewAsMode(true, clientId)
                clientViewModel.loadUser(clientId)
                navController.navigate(Routes.adminClientView(clientId, clientName))
            }
        )
    }
}

/**
 * Passes the receiver scope through as the animatedScope argument.
 */
@Composable
fun AnimatedContentScope.AdminShellRoute(entry: NavBackStackEntry, adminViewModel: AdminViewModel, prefsRepo: PreferencesRepository, clientViewModel: ClientViewModel, navController: NavHostController, authViewModel: AuthViewModel) =
    AdminShellEntry(adminViewModel, prefsRepo, clientViewModel, navController, authViewModel)(this, entry)
