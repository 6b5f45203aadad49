package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beldavia.fliport.navigation.Routes
import com.beldavia.fliport.ui.client.ClientPortalShell
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

@Composable
private fun AnimatedContentScope.ClientPortalRoute(
    backStackEntry: NavBackStackEntry,
    clientViewModel: ClientViewModel,
    authViewModel: AuthViewModel,
    navController: NavHostController
) {
    // Missing arguments become empty strings, so the shell always receives non-null ids and names.
    val projectId = backStackEntry.arguments?.getString("projectId") ?: ""
    val clientId = backStackEntry.arguments?.getString("clientId") ?: ""
    val clientName = backStackEntry.arguments?.getString("clientName") ?: ""
    // Admin view-as mode is switched off before popping, so the client view model is not left in
    // that mode after returning.
    ClientPortalShell(
        clientViewModel,
        authViewModel,
        false,
        onBackToAdmin = {
            clientViewModel.setAdminViewAsMode(false)
            navController.popBackStack()
        },
        clientId = clientId,
        clientName = clientName,
        projectIdOverride = projectId,
        isAdminView = true,
        onNavigateToSharedFiles = { pid -> navController.navigate(Routes.sharedFiles(pid, clientId, clientName)) }
    )
}
