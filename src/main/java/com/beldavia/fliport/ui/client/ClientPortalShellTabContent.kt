/*
 * Renders the screen for one client-portal shell tab and wires that screen's callbacks to state
 * the shell owns. The shell passes in its mutable states, so screens change shell state only
 * through the lambdas built here. Picking a project writes selectedHomeProjectId, and layout
 * callbacks write the workflow card and menu icon bounds. Advert and logout actions set
 * advertPopup or showLogoutDialog for the shell to show. Tab changes call navigateTo with the
 * shared back stack and selected tab, while the secondary screens send their back action through
 * stepBackFromShellRoot together with the context and the last back-press time.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Rect
import com.beldavia.fliport.util.PendingNavigation
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

/**
 * Keeps references to the shell's state holders rather than copies of their values. Every lambda
 * created in invoke therefore writes to the same state the shell reads, and values read in invoke
 * come from the current snapshot.
 */
internal class ClientPortalShellTabContent(
    private val viewModel: ClientViewModel,
    private val authViewModel: AuthViewModel,
    private val drawerState: DrawerState,
    private val isAdminView: Boolean,
    private val adminViewModel: AdminViewModel,
    private val viewAsClientId: String,
    private val onStartNewProjectSignup: (String) -> Unit,
    private val shellContext: Context,
    private val selectedHomeProjectId: MutableState<String>,
    private val workflowCardBounds: MutableState<Rect?>,
    private val menuIconBounds: MutableState<Rect?>,
    private val tabBackStack: SnapshotStateList<ClientTab>,
    private val selectedTab: MutableState<ClientTab>,
    private val advertPopup: MutableState<PendingNavigation.Nav?>,
    private val showLogoutDialog: MutableState<Boolean>,
    private val highlightFileId: State<String?>,
    private val lastShellBackPress: MutableState<Long>
) {
    /**
     * Reading selectedHomeProjectId.value and highlightFileId.value inside this composable ties
     * recomposition to those states. The shown tab updates when a project is picked or when the
     * file highlight changes.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, tab: ClientTab) {
        // Each branch renders exactly one screen; BILLING and QUOTES share a branch.
        when (tab) {
                    // When a project card is clicked, the project id is written before navigating,
                    // so the HOME render that follows already sees the new selection. This call
                    // passes isRoot = false, whereas the full-screen tab callback and Projects'
                    // onOpenHome call navigateTo without that argument and get its default.
                    ClientTab.HOME -> HomeTab(
                        viewModel = viewModel,
                        authViewModel = authViewModel,
                        drawerState = drawerState,
                        isAdminView = isAdminView,
                        adminViewModel = adminViewModel,
                        viewAsClientId = viewAsClientId,
                        selectedHomeProjectId = selectedHomeProjectId.value,
                        onWorkflowCardBoundsChange = { workflowCardBounds.value = it },
                        onMenuIconBoundsChange = { menuIconBounds.value = it },
                        onNavigateToFullScreenTab = { t -> navigateTo(tabBackStack, selectedTab, t) },
                        onProjectClickedFromHome = { p ->
                            selectedHomeProjectId.value = p.id
                            navigateTo(tabBackStack, selectedTab, ClientTab.HOME, isRoot = false)
                        },
                        onAdvertClick = { dest -> advertPopup.value = dest },
                        onStartNewProjectSignup = onStartNewProjectSignup,
                        onLogoutRequest = { showLogoutDialog.value = true }
                    )
                    // Opening a project from the list sets the selected project first and then
                    // navigates to HOME, so Home shows that project rather than the one selected
                    // before.
                    ClientTab.PROJECTS -> ProjectsTab(
                        viewModel = viewModel,
                        drawerState = drawerState,
                        onOpenHome = { p ->
                            selectedHomeProjectId.value = p.id
                            navigateTo(tabBackStack, selectedTab, ClientTab.HOME)
                        }
                    )
                    // Tasks is scoped to the currently selected home project. Its back action
                    // navigates straight to INBOX instead of going through stepBackFromShellRoot.
                    ClientTab.TASKS -> TasksTab(
                        viewModel = viewModel,
                        drawerState = drawerState,
                        isAdminView = isAdminView,
                        adminViewModel = adminViewModel,
                        selectedProjectId = selectedHomeProjectId.value,
                        onBackToInbox = { navigateTo(tabBackStack, selectedTab, ClientTab.INBOX) }
                    )
                    // Files receives the highlighted file id as a plain value read from State
                    // here. It has two exits, one to INBOX and one to HOME, both through
                    // navigateTo.
                    ClientTab.FILES -> FilesTab(
                        viewModel = viewModel,
                        drawerState = drawerState,
                        isAdminView = isAdminView,
                        adminViewModel = adminViewModel,
                        highlightFileId = highlightFileId.value,
                        onBackToInbox = { navigateTo(tabBackStack, selectedTab, ClientTab.INBOX) },
                        onBackToHome = { navigateTo(tabBackStack, selectedTab, ClientTab.HOME) }
                    )
                    // Inbox uses the shell's client id together with the selected project as its
                    // view-as scope. No navigation or back callback is given to it here.
                    ClientTab.INBOX -> InboxTab(
                        viewModel = viewModel,
                        isAdminView = isAdminView,
                        adminViewModel = adminViewModel,
                        viewAsClientId = viewAsClientId,
                        viewAsProjectId = selectedHomeProjectId.value
                    )
                    // BILLING and QUOTES both show the quotes screen for the selected project.
                    // Which of the two tabs was chosen is not passed to the screen, so both render
                    // the same content.
                    ClientTab.BILLING,
                    ClientTab.QUOTES -> ClientQuotesScreen(
                        viewModel = viewModel,
                        viewAsProjectId = selectedHomeProjectId.value,
                        onBack = {
                            stepBackFromShellRoot(
                                shellContext,
                                selectedTab,
                                tabBackStack,
                                selectedHomeProjectId,
                                lastShellBackPress
                            )
                        }
                    )
                    // From here on, every screen shares one back handler. stepBackFromShellRoot
                    // receives the selected tab, back stack, selected project and last back-press
                    // time, so a change to back behaviour there applies to all of these screens.
                    ClientTab.SERVICES -> ClientServicesScreen(
                        viewModel = viewModel,
                        onBack = {
                            stepBackFromShellRoot(
                                shellContext,
                                selectedTab,
                                tabBackStack,
                                selectedHomeProjectId,
                                lastShellBackPress
                            )
                        }
                    )
                    // Like Services, Activity takes only the client view model and the shared back
                    // handler.
                    ClientTab.ACTIVITY -> ClientActivityScreen(
                        viewModel = viewModel,
                        onBack = {
                            stepBackFromShellRoot(
                                shellContext,
                                selectedTab,
                                tabBackStack,
                                selectedHomeProjectId,
                                lastShellBackPress
                            )
                        }
                    )
                    // Settings is the only screen using the shared back handler that also receives
                    // authViewModel.
                    ClientTab.SETTINGS -> ClientSettingsScreen(
                        authViewModel = authViewModel,
                        clientViewModel = viewModel,
                        onBack = {
                            stepBackFromShellRoot(
                                shellContext,
                                selectedTab,
                                tabBackStack,
                                selectedHomeProjectId,
                                lastShellBackPress
                            )
                        }
                    )
                    // Documents gets the client view model and the shared back handler, with no
                    // admin flag or admin view model.
                    ClientTab.DOCUMENTS -> DocumentsTab(
                        viewModel = viewModel,
                        onBack = {
                            stepBackFromShellRoot(
                                shellContext,
                                selectedTab,
                                tabBackStack,
                                selectedHomeProjectId,
                                lastShellBackPress
                            )
                        }
                    )
                    // Deliverables is the only screen using the shared back handler that also
                    // receives isAdminView and adminViewModel.
                    ClientTab.DELIVERABLES -> DeliverablesTab(
                        viewModel = viewModel,
                        isAdminView = isAdminView,
                        adminViewModel = adminViewModel,
                        onBack = {
                            stepBackFromShellRoot(
                                shellContext,
                                selectedTab,
                                tabBackStack,
                                selectedHomeProjectId,
                                lastShellBackPress
                            )
                        }
                    )
                }
    }
}
