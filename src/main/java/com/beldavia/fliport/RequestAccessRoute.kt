/*
 * Hosts the request-access screen and supplies its navigation callbacks. Back and dismiss pop one
 * entry, back-to-login replaces the request_access entry with login, and logout signs out before
 * going to login. It also watches the auth state: once the state reports client or admin mode, it
 * loads or resets the client view model and moves to the matching dashboard, removing
 * request_access from the back stack.
 */
package com.beldavia.fliport

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.beldavia.fliport.navigation.Routes
import com.beldavia.fliport.ui.auth.RequestAccessScreen
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

@Composable
fun RequestAccessRoute(
    authViewModel: AuthViewModel,
    navController: NavHostController,
    clientViewModel: ClientViewModel
) {

    // Each callback is remembered per navController, so recomposition hands the screen the same
    // lambda instances.
    val onRequestAccessBack = remember(navController) {
        { navController.popBackStack(); Unit }
    }

    val onRequestAccessDismiss = remember(navController) {
        { navController.popBackStack(); Unit }
    }

    val onRequestBackToLogin: () -> Unit = remember(navController) {
        {
            navController.navigate("login") {
                // The inclusive pop removes request_access itself, and launchSingleTop avoids
                // stacking a second login when one is already on top.
                popUpTo("request_access") { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    val onRequestLogout: () -> Unit = remember(authViewModel, navController) {
        {
            authViewModel.logout()
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }

    RequestAccessScreen(
        authViewModel = authViewModel,
        onBack = onRequestAccessBack,
        onDismiss = onRequestAccessDismiss,
        onBackToLogin = onRequestBackToLogin,
        onLogout = onRequestLogout
    )

    // React to auth state changes once access has been requested
    val reqState by authViewModel.state.collectAsState()
    // Keyed on the whole state, so it reruns on every change and on first composition; a state in
    // neither mode stays on the wizard, which shows it (a sent request, errors) itself.
    LaunchedEffect(reqState) {
        when {
            // Client mode is checked first, so a state with both flags set goes to the client
            // dashboard.
            reqState.isClientMode -> {
                clientViewModel.loadClient()
                navController.navigate(Routes.CLIENT_DASHBOARD) {
                    popUpTo("request_access") { inclusive = true }
                }
            }
            reqState.isAdminMode -> {
                // View-as mode is switched off before the admin dashboard opens.
                clientViewModel.setAdminViewAsMode(false, "")
                navController.navigate(Routes.ADMIN_DASHBOARD) {
                    popUpTo("request_access") { inclusive = true }
                }
            }
        }
    }
}
