/*
 * Shows the admin quotes screen as a navigation destination: a private holder of the admin view
 * model and nav controller hands the view model to AdminQuotesScreen with a back action.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.admin.AdminQuotesScreen
import com.beldavia.fliport.viewmodel.AdminViewModel

private class AdminQuotesEntry(
    private val adminViewModel: AdminViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops one entry; remember keeps the same lambda across recompositions while
        // navController stays the same.
        AdminQuotesScreen(
            adminViewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}

@Composable
fun AnimatedContentScope.AdminQuotesRoute(entry: NavBackStackEntry, adminViewModel: AdminViewModel, navController: NavHostController) =
    AdminQuotesEntry(adminViewModel, navController).invoke(this, entry)
