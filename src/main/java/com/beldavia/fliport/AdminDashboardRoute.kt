/*
 * Connects the admin dashboard screen to navigation: every route string the screen emits goes
 * unchanged to navController.navigate.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.admin.AdminDashboardScreen
import com.beldavia.fliport.viewmodel.AdminViewModel

class AdminDashboardEntry(
    private val adminViewModel: AdminViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        fun onNavigate(route: String) =
            navController.navigate(route = route)
        AdminDashboardScreen(viewModel = adminViewModel, onNavigate = { r -> onNavigate(route = r) })
    }
}

/**
 * The with block is needed because invoke is a member extension. The entry holds only references,
 * so creating it again on each composition keeps no state.
 */
@Composable
fun AnimatedContentScope.AdminDashboardRoute(entry: NavBackStackEntry, adminViewModel: AdminViewModel, navController: NavHostController) =
    with(AdminDashboardEntry(adminViewModel, navController)) { invoke(entry) }
