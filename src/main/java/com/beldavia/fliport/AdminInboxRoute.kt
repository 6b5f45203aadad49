/*
 * Shows the admin inbox as a navigation destination: a private holder of the admin view model and
 * nav controller hands AdminInboxScreen the view model, a back action and a chat opener.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.navigation.Routes
import com.beldavia.fliport.ui.admin.AdminInboxScreen
import com.beldavia.fliport.viewmodel.AdminViewModel

private class AdminInboxEntry(
    private val adminViewModel: AdminViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // onChat pushes the route that Routes.adminChat builds from the client's id and name on
        // top of the inbox, so Back from the chat returns here.
        AdminInboxScreen(
            adminViewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
            onChat = remember(navController) {
                { clientId, clientName ->
                    navController.navigate(Routes.adminChat(clientId, clientName))
                }
            },
        )
    }
}

@Composable
fun AnimatedContentScope.AdminInboxRoute(entry: NavBackStackEntry, adminViewModel: AdminViewModel, navController: NavHostController) =
    AdminInboxEntry(adminViewModel, navController).invoke(this, entry)
