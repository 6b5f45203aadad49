/*
 * Fills a navigation destination with the admin statistics screen, passing along the admin view
 * model the caller supplies.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beldavia.fliport.ui.admin.AdminStatisticsScreen
import com.beldavia.fliport.viewmodel.AdminViewModel

@Composable
fun AnimatedContentScope.AdminStatisticsRoute(
    backStackEntry: NavBackStackEntry,
    adminViewModel: AdminViewModel,
    navController: NavHostController
) {
    // Back returns to the previous destination by popping the back stack rather than navigating
    // forward.
    AdminStatisticsScreen(
        viewModel = adminViewModel,
        onBack = { navController.popBackStack() }
    )
}
