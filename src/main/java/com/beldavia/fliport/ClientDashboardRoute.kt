/*
 * Shows the client portal shell as a navigation destination and turns its prefilled-signup request
 * into a move to the request_access destination.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beldavia.fliport.ui.client.ClientPortalShell
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

@Composable
fun AnimatedContentScope.ClientDashboardRoute(
    backStackEntry: NavBackStackEntry,
    clientViewModel: ClientViewModel,
    authViewModel: AuthViewModel,
    adminViewModel: AdminViewModel,
    navController: NavHostController
) {
    // The email goes to the auth view model before the navigate call, so that state is already set
    // when request_access appears; launchSingleTop stops a repeated request from stacking a second
    // copy when request_access is already on top.
    ClientPortalShell(
        viewModel = clientViewModel,
        authViewModel = authViewModel,
        adminViewModel = adminViewModel,
        onPrefilledSignup = { prefillEmail ->
            authViewModel.startQuoteSignupForEmail(prefillEmail)
            navController.navigate("request_access") { launchSingleTop = true }
        }
    )
}
