/*
 * Hosts ClientPortalShell in admin view for two destinations. AdminClientViewRoute runs
 * ClientPortalRoute, which reads clientId and clientName from the back-stack arguments and passes
 * them, with the admin view model, to the shell along with exit, chat and shared-files callbacks.
 * ManagerProjectViewRoute builds the shell directly, without an admin view model, and pins it to
 * the projectId from its arguments. Both exit paths switch ClientViewModel out of view-as mode
 * before popping back.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.navigation.Routes
import com.beldavia.fliport.ui.client.ClientPortalShell
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import kotlinx.coroutines.launch

/**
 * Admin view of a client's portal; exiting clears the admin-view state and returns.
 */
class ClientPortalRoute(
    private val clientViewModel: ClientViewModel,
    private val authViewModel: AuthViewModel,
    private val prefsRepo: PreferencesRepository,
    private val adminViewModel: AdminViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        // A missing argument becomes an empty string rather than null. That empty value is passed
        // unchanged to the shell and into the shared-files route.
        val clientId = backStack.arguments?.getString("clientId") ?: ""
        val clientName = backStack.arguments?.getString("clientName") ?: ""
        // Steps run in this order: launch the exit block without waiting for it, clear the admin
        // project, turn off view-as mode, then pop back. Navigation can happen before the block
        // finishes; it runs in the admin view model's scope, which popping this route leaves running.
        fun onExit() = exitViewAsBlock(prefsRepo)
            .also { block -> adminViewModel.viewModelScope.launch(block = block) }
            .also { adminViewModel.setAdminViewProject(null) }
            .also { clientViewModel.setAdminViewAsMode(false) }
            .also { navController.popBackStack() }
        // Chat takes its client id and name from the shell's callback arguments, not from the
        // route arguments read above.
        fun onAdminChat(chatClientId: String, chatClientName: String) =
            navController.navigate(Routes.adminChat(chatClientId, chatClientName))
        // The shared-files route carries the project plus the viewed client's id and name.
        fun onSharedFiles(projectId: String) =
            navController.navigate(
                Routes.sharedFiles(projectId, clientId, clientName)
            )
        ClientPortalShell(
            viewModel = clientViewModel,
            authViewModel = authViewModel,
            isAdminView = true,
            onBackToAdmin = { onExit() },
            onAdminChat = { chatClientId, chatClientName ->
                onAdminChat(chatClientId, chatClientName)
            },
            adminViewModel = adminViewModel,
            adminViewClientId = clientId,
            adminViewClientName = clientName,
            onNavigateToSharedFiles = { projectId -> onSharedFiles(projectId) }
        )
    }
}

/**
 * Entry point for the admin client-view destination. It creates a ClientPortalRoute on each
 * composition and runs its member-extension invoke inside with.
 */
@Composable
fun AnimatedContentScope.AdminClientViewRoute(entry: NavBackStackEntry, clientViewModel: ClientViewModel, authViewModel: AuthViewModel, prefsRepo: PreferencesRepository, adminViewModel: AdminViewModel, navController: NavHostController) =
    with(ClientPortalRoute(clientViewModel, authViewModel, prefsRepo, adminViewModel, navController)) { invoke(entry) }

@Composable
fun AnimatedContentScope.ManagerProjectViewRoute(
    backStackEntry: NavBackStackEntry,
    clientViewModel: ClientViewModel,
    authViewModel: AuthViewModel,
    navController: NavHostController
) {
    // These use the same empty-string default as the admin route. projectId goes to
    // projectIdOverride, so the shell is given this specific project.
    val projectId = backStackEntry.arguments?.getString("projectId") ?: ""
    val clientId = backStackEntry.arguments?.getString("clientId") ?: ""
    val clientName = backStackEntry.arguments?.getString("clientName") ?: ""
    ClientPortalShell(
        clientViewModel,
        authViewModel,
        false,
        onBackToAdmin = {
            clientViewModel.setAdminViewAsMode(false)
            navController.popBackStack()
        },
        adminViewClientId = clientId,
        adminViewClientName = clientName,
        projectIdOverride = projectId,
        isAdminView = true,
        onNavigateToSharedFiles = { pid -> navController.navigate(Routes.sharedFiles(pid, clientId, clientName)) }
    )
}
