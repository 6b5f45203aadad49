/*
 * Wires the admin client list into navigation. AdminClientsRoute builds an AdminClientsEntry and
 * runs its composable invoke, which gives AdminClientsScreen three callbacks that work through the
 * shared view models and nav controller. Back pops the stack. Chat navigates to the admin chat
 * route for the chosen client. Opening a client first puts ClientViewModel into view-as mode for
 * that id and starts loading that user, and only then navigates to the admin client view.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.navigation.Routes
import com.beldavia.fliport.ui.admin.AdminClientsScreen
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

class AdminClientsEntry(
    private val adminViewModel: AdminViewModel,
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController,
    private val clientViewModel: ClientViewModel
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        fun onBack() = navController.popBackStack()
        fun onAdminChat(clientId: String, clientName: String) =
            navController.navigate(Routes.adminChat(clientId = clientId, clientName = clientName))
        // The view-as flag and the user load are set before navigate is called, so clientViewModel
        // already targets the chosen client when the navigation starts.
        fun onOpenClient(clientId: String, clientName: String) {
            clientViewModel.setAdminViewAsMode(true, clientId)
            clientViewModel.loadUser(clientId)
            navController.navigate(Routes.adminClientView(clientId = clientId, clientName = clientName))
        }
        AdminClientsScreen(
            viewModel = adminViewModel,
            authViewModel = authViewModel,
            onBack = { onBack() },
            onAdminChat = { clientId, clientName -> onAdminChat(clientId, clientName) },
            onOpenClient = { clientId, clientName -> onOpenClient(clientId, clientName) }
        )
    }
}

/**
 * The with block puts the entry in scope so that its member extension invoke can run on the
 * caller's AnimatedContentScope. A new entry is created on each composition.
 */
@Composable
fun AnimatedContentScope.AdminClientsRoute(entry: NavBackStackEntry, adminViewModel: AdminViewModel, authViewModel: AuthViewModel, navController: NavHostController, clientViewModel: ClientViewModel) =
    with(AdminClientsEntry(adminViewModel, authViewModel, navController, clientViewModel)) { invoke(entry) }
