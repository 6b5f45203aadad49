/*
 * Fills a navigation destination with the admin activity screen, passing along the admin view
 * model the caller supplies.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beldavia.fliport.ui.admin.AdminActivityScreen
import com.beldavia.fliport.viewmodel.AdminViewModel

@Composable
fun AnimatedContentScope.AdminActivityRoute(
    backStackEntry: NavBackStackEntry,
    adminViewModel: AdminViewModel,
    navController: NavHostController
) {
    // Back returns to the previous destination by popping the back stack rather than navigating
    // forward.
    AdminActivityScreen(
        viewModel = adminViewModel,
        onBack = { navController.popBackStack() }
    )
}
