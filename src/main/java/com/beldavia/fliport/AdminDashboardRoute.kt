package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.admin.AdminDashboardScreen
import com.beldavia.fliport.viewmodel.AdminViewModel

class AdminDashboardRoute(
    private val adminViewModel: AdminViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Dashboard routes are pushed onto the stack, so back returns to the dashboard.
        fun onNavigate(route: String) =
            navController.navigate(route = route)
        AdminDashboardScreen(viewModel = adminViewModel, onNavigate = { r -> onNavigate(route = r) })
    }
}

@Composable
fun AnimatedContentScope.adminDashboardRoute(entry: NavBackStackEntry, adminViewModel: AdminViewModel, navController: NavHostController) =
    with(AdminDashboardRoute(adminViewModel, navController)) { invoke(entry) }
