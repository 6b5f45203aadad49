/*
 * Guards the manager shell screen behind a session check. The public route wraps the current auth
 * state in rememberUpdatedState, builds a ManagerShellEntry and calls invoke. When no manager is
 * logged in, invoke schedules a jump to login and renders nothing; otherwise it renders
 * ManagerShell with project-open and logout callbacks.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.navigation.Routes
import com.beldavia.fliport.ui.manager.ManagerShell
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthState
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

private class ManagerShellEntry(
    private val navController: NavHostController,
    private val adminViewModel: AdminViewModel,
    private val clientViewModel: ClientViewModel,
    private val authViewModel: AuthViewModel,
    private val authState: androidx.compose.runtime.State<AuthState>,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Every state other than ManagerLoggedIn, such as logged-out or loading, takes the
        // redirect branch.
        val manager = (authState.value as? AuthState.ManagerLoggedIn)?.manager ?: run {
            // No manager in the session: the route is left.
            LaunchedEffect(Unit) {
                // popUpTo(0) with inclusive empties the whole back stack, so Back cannot return
                // here.
                navController.navigate("login") { popUpTo(0) { inclusive = true } }
            }
            // The early return skips ManagerShell for this composition.
            return
        }
        ManagerShell(
            manager        = manager,
            adminViewModel = adminViewModel,
            onProjectOpen  = remember(clientViewModel, navController) { { projectId, clientId, clientName ->
                clientViewModel.setAdminViewAsMode(true, clientId)
                // The client view model is put in admin view mode and loaded before navigate
                // pushes the project route.
                clientViewModel.loadUser(clientId)
                navController.navigate(Routes.managerProjectView(projectId, clientId, clientName))
            }},
            onLogout       = remember(authViewModel, navController) { {
                // The logout call runs before the same stack-clearing navigation used by the
                // redirect.
                authViewModel.logout()
                navController.navigate("login") { popUpTo(0) { inclusive = true } }
            }}
        )
    }
}

@Composable
fun AnimatedContentScope.ManagerShellRoute(entry: NavBackStackEntry, navController: NavHostController, adminViewModel: AdminViewModel, clientViewModel: ClientViewModel, authViewModel: AuthViewModel, currentState: AuthState) =
    ManagerShellEntry(navController, adminViewModel, clientViewModel, authViewModel, rememberUpdatedState(currentState)).invoke(this, entry)
