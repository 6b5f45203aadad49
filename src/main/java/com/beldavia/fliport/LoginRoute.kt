/*
 * Connects the login screen's outcome callbacks to navigation. Admin, client and manager logins
 * each replace the login entry with their own start route. Access requests and guest mode push a
 * screen on top of login, so back returns to it. A client login also calls loadUser on the
 * ClientViewModel before navigating.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.auth.LoginScreen
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

@Composable
fun AnimatedContentScope.LoginRoute(
    backStackEntry: NavBackStackEntry,
    authViewModel: AuthViewModel,
    navController: NavHostController,
    clientViewModel: ClientViewModel,
) {
    LoginScreen(
        viewModel = authViewModel,
        onAdminLoggedIn = {
            navController.navigate("admin_shell") {
                // Popping login inclusively means back from the admin shell does not reopen the
                // login screen.
                popUpTo("login") { inclusive = true }
            }
        },
        onClientLoggedIn = { uid ->
            clientViewModel.loadUser(uid)
            navController.navigate("client_dashboard") {
                // This is the same pop as the admin path, with loadUser(uid) called first.
                popUpTo("login") { inclusive = true }
            }
        },
        onRequestAccess = { navController.navigate("request_access") },
        onGuestMode = { navController.navigate("guest_services") },
        onManagerLoggedIn = {
            navController.navigate("manager_shell") {
                popUpTo("login") { inclusive = true }
            }
        },
    )
}
