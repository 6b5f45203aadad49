/*
 * Opens the admin's chat with one client: AdminChatRoute wraps the admin view model and nav
 * controller in a private holder, and its invoke reads the client's id and name from the back
 * stack arguments. It passes them to AdminChatScreen together with a back action.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.admin.AdminChatScreen
import com.beldavia.fliport.viewmodel.AdminViewModel

private class AdminChatEntry(
    private val adminViewModel: AdminViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // Missing arguments become empty strings rather than null, so AdminChatScreen always
        // receives non-null values.
        val clientId = backStack.arguments?.getString("clientId") ?: ""
        val clientName = backStack.arguments?.getString("clientName") ?: ""
        // The admin view model also serves as the chat view model.
        AdminChatScreen(
            viewModel = adminViewModel,
            clientId = clientId,
            clientName = clientName,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}

/**
 * A fresh holder is built on each call, so it keeps no state from one composition to the next.
 */
@Composable
fun AnimatedContentScope.AdminChatRoute(entry: NavBackStackEntry, adminViewModel: AdminViewModel, navController: NavHostController) =
    AdminChatEntry(adminViewModel, navController).invoke(this, entry)
