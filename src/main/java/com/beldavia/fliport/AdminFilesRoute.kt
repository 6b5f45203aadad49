/*
 * Shows the admin files screen as a navigation destination: AdminFilesRoute wraps the admin view
 * model and nav controller in a private holder whose invoke passes the view model to
 * AdminFilesScreen.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.admin.AdminFilesScreen
import com.beldavia.fliport.viewmodel.AdminViewModel

private class AdminFilesEntry(
    private val adminViewModel: AdminViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops one entry; remember keeps the same lambda until navController changes.
        AdminFilesScreen(
            adminViewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}

@Composable
fun AnimatedContentScope.AdminFilesRoute(entry: NavBackStackEntry, adminViewModel: AdminViewModel, navController: NavHostController) =
    AdminFilesEntry(adminViewModel, navController).invoke(this, entry)
