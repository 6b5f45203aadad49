/*
 * Renders the admin area's current tab inside a scaffold's padding, switching among five tab
 * screens with a horizontal slide-and-fade animation. The shared tabState picks the screen shown,
 * and the home screen can also write to it to jump to projects. The view model and navigation
 * callbacks are handed down to each tab screen.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel

internal class AdminShellPaddedContent(
    private val tabState: MutableState<AdminTab>,
    private val viewModel: AdminViewModel,
    private val authViewModel: AuthViewModel,
    private val drawerState: DrawerState,
    private val onNavigateToQuotes: () -> Unit,
    private val onNavigateToServices: () -> Unit,
    private val openSettings: () -> Unit,
    private val onViewAsClient: (String, String) -> Unit,
    private val onOpenChat: (String, String) -> Unit,
    private val highlightFileIdState: State<String?>
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * content(paddingValues) from a scaffold body.
     */
    @Composable
    operator fun invoke(
        paddingValues: PaddingValues
    ) {
        // Status bar padding is added on top of the scaffold padding. The slide offset is a fifth
        // of the width times dir. On a 1000 px wide container, moving forward in NAV_TABS makes
        // the new tab enter from +200 px while the old one leaves toward -200 px; moving back
        // flips both signs. Fade-out takes 200 ms against the 300 ms slide, so the old tab
        // vanishes before its slide ends.
        AnimatedContent(
            targetState = tabState.value,
            modifier = Modifier
                .padding(paddingValues)
                .statusBarsPadding()
                .fillMaxSize(),
            transitionSpec = {
                // Slide direction follows the position of the tabs in NAV_TABS
                val dir = if (NAV_TABS.indexOf(this.targetState) >= NAV_TABS.indexOf(this.initialState))
                    1 else -1
                val enter = slideInHorizontally(tween(300, easing = FastOutSlowInEasing)) { w -> w / 5 * dir } +
                        fadeIn(tween(300))
                val exit = slideOutHorizontally(tween(300, easing = FastOutSlowInEasing)) { w -> -(w / 5) * dir } +
                        fadeOut(tween(200))
                enter togetherWith exit
            },
            label = "admin_tab"
        ) { targetTab ->
            when (targetTab) {
                // Viewing a project stores it on the view model before calling onViewAsClient with
                // that project's client, so the project is already set when the client view is
                // requested.
                AdminTab.HOME -> AdminHomeTab(
                    viewModel = viewModel,
                    authViewModel = authViewModel,
                    drawerState = drawerState,
                    onNavigateToQuotes = onNavigateToQuotes,
                    onNavigateToServices = onNavigateToServices,
                    onNavigateToSettings = openSettings,
                    onViewAsClient = onViewAsClient,
                    onNavigateToProjects = { tabState.value = AdminTab.PROJECTS },
                    onViewProject = { p ->
                        viewModel.setAdminViewProject(p)
                        onViewAsClient(p.clientId, p.clientName)
                    }
                )
                AdminTab.CLIENTS -> AdminClientsTab(
                    viewModel = viewModel,
                    onOpenChat = onOpenChat,
                    onViewAsClient = onViewAsClient
                )

                AdminTab.PROJECTS -> AdminProjectsTab(viewModel, drawerState, onViewAsClient)
                // The highlight id is read inside the FILES branch, so only this tab receives it.
                AdminTab.FILES -> AdminFilesTab(viewModel, drawerState, highlightFileIdState.value)
                AdminTab.INBOX -> AdminInboxTab(viewModel, onOpenChat, drawerState)
            }
        }
    }

}
