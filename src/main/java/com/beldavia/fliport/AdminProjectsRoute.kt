/*
 * Shows the admin projects screen as a navigation destination, where back simply pops the nav
 * controller's stack.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.admin.AdminProjectsScreen
import com.beldavia.fliport.viewmodel.AdminViewModel

class AdminProjectsEntry(
    private val adminViewModel: AdminViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        fun onBack() = navController.popBackStack()
        AdminProjectsScreen(viewModel = adminViewModel, onBack = { onBack() })
    }
}

/**
 * The route builds a fresh AdminProjectsEntry on each composition and calls its invoke inside
 * with, because invoke is a member extension on AnimatedContentScope.
 */
@Composable
fun AnimatedContentScope.AdminProjectsRoute(entry: NavBackStackEntry, adminViewModel: AdminViewModel, navController: NavHostController) =
    with(AdminProjectsEntry(adminViewModel, navController)) { invoke(entry) }
