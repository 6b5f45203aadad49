/*
 * Fills a navigation destination with the admin settings screen, which needs both the admin and
 * the auth view models the caller supplies.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beldavia.fliport.ui.admin.AdminSettingsScreen
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel

@Composable
fun AnimatedContentScope.AdminSettingsRoute(
    backStackEntry: NavBackStackEntry,
    adminViewModel: AdminViewModel,
    authViewModel: AuthViewModel,
    navController: NavHostController
) {
    // Back returns to the previous destination by popping the back stack rather than navigating
    // forward.
    AdminSettingsScreen(
        viewModel = adminViewModel,
        authViewModel = authViewModel,
        onBack = { navController.popBackStack() }
    )
}
