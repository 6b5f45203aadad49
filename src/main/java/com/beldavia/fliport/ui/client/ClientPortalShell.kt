/*
 * Hosts the client portal around one selected tab and a tab history of its own. Drawer picks,
 * notification taps and advert buttons move between tabs through navigateTo. Back moves through
 * stepBackFromShellRoot. Together they keep a history that leads back to HOME. The tab bodies and
 * bottom bar come from ClientPortalShellTabContent and ClientPortalNavContent, which get the same
 * state holders and so share them with the drawer and dialogs. Pending navigation is read from
 * PendingNavigation and consumed once handled, and upload results from UploadForegroundService
 * appear as snackbars.
 */
package com.beldavia.fliport.ui.client

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.ui.components.openUrl
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.util.PendingNavigation
import com.beldavia.fliport.util.UploadForegroundService
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import kotlinx.coroutines.launch

/**
 * The client portal: a drawer, the selected tab's body and the bottom bar. A client sees their
 * own portal. With [isAdminView] the studio sees the portal of the client loaded into [viewModel]
 * ([adminViewClientId]) and leaves it through [onBackToAdmin]; [isRealAdmin] is false when a
 * manager looks in, who may not delete files. [projectIdOverride] opens that project first.
 * Notification taps arrive through [PendingNavigation].
 */
@Composable
fun ClientPortalShell(
    viewModel: ClientViewModel,
    authViewModel: AuthViewModel,
    isRealAdmin: Boolean = true,
    isAdminView: Boolean = false,
    adminViewModel: AdminViewModel = viewModel(),
    onBackToAdmin: () -> Unit = {},
    onAdminChat: (String, String) -> Unit = { _, _ -> },
    adminViewClientId: String = "",
    adminViewClientName: String = "",
    onNavigateToSharedFiles: (String) -> Unit = {},
    onPrefilledSignup: (String) -> Unit = {},
    projectIdOverride: String = "",
) {
    val context = LocalContext.current
    // Tied to the shell's composition; it closes the drawer and is passed to the bottom bar's
    // content.
    val shellScope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Held with remember rather than rememberSaveable, so the tab is not restored when the
    // activity is recreated; it starts again at HOME.
    val selectedTab = remember { mutableStateOf(ClientTab.HOME) }
    // Tabs to return to, with the most recent last. An empty list means the shell is at its root.
    val tabBackStack = remember { mutableStateListOf<ClientTab>() }
    // A blank value means Home shows its default project. It starts as projectIdOverride, so a
    // passed id opens that project first.
    val selectedHomeProjectId = remember { mutableStateOf(projectIdOverride) }
    // These bounds are shared with the tab body and the bottom bar; each stays null until
    // something writes it.
    val workflowCardBounds = remember { mutableStateOf<Rect?>(null) }
    val menuIconBounds = remember { mutableStateOf<Rect?>(null) }
    val filesNavBounds = remember { mutableStateOf<Rect?>(null) }
    val billingNavBounds = remember { mutableStateOf<Rect?>(null) }
    // When non-null, the advert dialog near the end of this function is shown.
    val advertPopup = remember { mutableStateOf<PendingNavigation.Nav?>(null) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    // Set only when a notification opens FILES with a target id; handed to the tab content.
    val highlightFileId = remember { mutableStateOf<String?>(null) }
    // Time in ms of the last Back at the root. Starting at 0 means the first root Back always
    // shows the toast, because now minus 0 is far over 2000.
    val lastShellBackPress = remember { mutableLongStateOf(0L) }
    val isTabLoading = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    val user = viewModel.currentUser.collectAsState()
    val studioFilesCount = viewModel.studioFilesCount.collectAsState()
    val workflowTasks by viewModel.workflowTasks.collectAsState()
    // Tasks the studio has sent for the client's approval.
    val pendingClientTaskCount = remember {
        // Counts tasks in REVIEW whose waitingOn is exactly "client"; the comparison is
        // case-sensitive. derivedStateOf means readers recompose only when the count itself
        // changes.
        derivedStateOf { workflowTasks.count { it.status == TaskStatus.REVIEW && it.waitingOn == "client" } }
    }
    // Every status except DONE counts as open; this is recounted on each recomposition.
    val openTaskCount = workflowTasks.count { it.status != TaskStatus.DONE }

    // Upload results from the foreground service show as snackbars.
    LaunchedEffect(snackbarHostState) {
        // collect does not return while the shell is composed. The key is the remembered host
        // state, so this starts once.
        UploadForegroundService.state.collect(UploadStateCollector(snackbarHostState))
    }

    // A tapped notification names the tab to open ("inbox", "files", ...) or carries an advert.
    val pendingNav by PendingNavigation.pending.collectAsState()
    // Keyed on the pending value. A null value returns before consume, so there is nothing to
    // clear.
    LaunchedEffect(pendingNav) {
        val nav = pendingNav ?: return@LaunchedEffect
        // Either an advert title or screen "advert" (in any case) is enough for the popup, so an
        // advert with a blank title but that screen still opens it.
        if (nav.advertTitle.isNotBlank() || nav.screen.equals("advert", ignoreCase = true)) {
            advertPopup.value = nav
        } else {
            // Matches the tab enum name ignoring case, so "files" opens FILES. A name that matches
            // no tab is dropped but still consumed below.
            ClientTab.entries.firstOrNull { it.name.equals(nav.screen, ignoreCase = true) }?.let { tab ->
                if (tab == ClientTab.FILES && nav.targetId.isNotBlank()) highlightFileId.value = nav.targetId
                // A root move, so the history resets to lead back to HOME.
                navigateTo(tabBackStack, selectedTab, tab)
            }
        }
        // Runs on every non-null path, whether it was an advert, a matched tab or an unmatched
        // name.
        PendingNavigation.consume()
    }

    // Always enabled, so system Back never leaves the shell directly. Leaving the app goes through
    // the double press in stepBackFromShellRoot.
    BackHandler {
        // At the root of an admin's view-as, Back leaves the client's portal.
        if (isAdminView && tabBackStack.isEmpty() && selectedTab.value == ClientTab.HOME) {
            onBackToAdmin()
        } else {
            stepBackFromShellRoot(context, selectedTab, tabBackStack, selectedHomeProjectId, lastShellBackPress)
        }
    }

    // Rebuilt on each recomposition, so the tab body always gets the current state holders.
    val tabContent = ClientPortalShellTabContent(
        viewModel, authViewModel, drawerState, isAdminView, adminViewModel, adminViewClientId,
        onPrefilledSignup, context, selectedHomeProjectId, workflowCardBounds, menuIconBounds,
        tabBackStack, selectedTab, advertPopup, showLogoutDialog, highlightFileId, lastShellBackPress
    )
    val navContent = ClientPortalNavContent(
        isTabLoading, openTaskCount, shellScope, drawerState, selectedTab, studioFilesCount,
        pendingClientTaskCount, user, tabBackStack, filesNavBounds, billingNavBounds
    )

    // Drawer callbacks take untyped values: a non-ClientTab target is ignored, a non-String
    // project id becomes blank (Home's default), and a non-String shared-files id does nothing.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            PortalDrawerSheet(
                viewModel, authViewModel, drawerState, isAdminView, adminViewModel,
                user.value?.name ?: adminViewClientName, user.value?.email.orEmpty(),
                onBack = { onBackToAdmin() },
                onLogout = { showLogoutDialog.value = true },
                onNavigate = { t -> (t as? ClientTab)?.let { navigateTo(tabBackStack, selectedTab, it) } },
                onSelectProject = { id ->
                    selectedHomeProjectId.value = id as? String ?: ""
                    navigateTo(tabBackStack, selectedTab, ClientTab.HOME)
                },
                onOpenSharedFiles = { id -> (id as? String)?.let(onNavigateToSharedFiles) },
                onClose = { shellScope.launch(block = ClientPortalShellDrawerClose(drawerState)) },
                onRefresh = { viewModel.syncDriveFiles() },
                selectedTabOrdinal = selectedTab.value.ordinal,
                filesBadge = studioFilesCount.value,
                tasksBadge = pendingClientTaskCount.value,
            )
        },
    ) {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            bottomBar = { navContent() },
            containerColor = pageBg,
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                if (isAdminView) {
                    // The studio always sees whose portal this is and the way back.
                    Row(
                        Modifier.fillMaxWidth().background(Color(0xFF1A1A1A)).padding(horizontal = 16.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows the name passed by the studio; when that is blank, it falls back
                        // to the loaded user's name.
                        Text(
                            "Viewing as ${adminViewClientName.ifBlank { user.value?.name.orEmpty() }}",
                            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        // Chat appears only for a real admin, and only when there is a client id
                        // to open it with.
                        if (isRealAdmin && adminViewClientId.isNotBlank()) {
                            TextButton(onClick = { onAdminChat(adminViewClientId, adminViewClientName) }) {
                                Text("Chat", color = orange, fontSize = 12.sp)
                            }
                        }
                        TextButton(onClick = onBackToAdmin, modifier = Modifier.testTag("exit_client_view")) {
                            Text("Exit client view", color = orange, fontSize = 12.sp)
                        }
                    }
                }
                // Animates whenever selectedTab changes. The tab content is called with the
                // AnimatedContent scope as its first argument.
                AnimatedContent(targetState = selectedTab.value, label = "clientTab") { tab ->
                    tabContent(this, tab)
                }
            }
        }
    }

    // One dialog serves both cases. In admin view, confirming returns to the studio and does not
    // log out the studio's account.
    if (showLogoutDialog.value) {
        PortalConfirmDialog(
            viewModel, authViewModel, true,
            onConfirm = {
                showLogoutDialog.value = false
                if (isAdminView) onBackToAdmin() else authViewModel.logout()
            },
            content = {},
            adminViewModel = adminViewModel,
            title = if (isAdminView) "Leave client view?" else "Log out?",
            message = if (isAdminView) "You will return to the studio." else "You will need to sign in again to see your portal.",
            onChange = {},
            confirmLabel = if (isAdminView) "Leave" else "Log out",
            destructive = true,
            onDismiss = { showLogoutDialog.value = false },
            selected = 0, page = 0, tab = 0,
        )
    }

    // Confirming the advert runs its button action. A value starting with "http" opens as a link;
    // otherwise it is matched to a tab name ignoring case, and an unmatched action just closes the
    // dialog.
    advertPopup.value?.let { nav ->
        PortalConfirmDialog(
            viewModel, authViewModel, true,
            onConfirm = {
                advertPopup.value = null
                val action = nav.advertBtnAction
                if (action.startsWith("http")) openUrl(context, action)
                else ClientTab.entries.firstOrNull { it.name.equals(action, ignoreCase = true) }
                    ?.let { navigateTo(tabBackStack, selectedTab, it) }
            },
            content = {
                if (nav.advertImage.isNotBlank()) {
                    // The image shows only when the advert carries one, and fills the dialog's
                    // width.
                    AsyncImage(model = nav.advertImage, contentDescription = null, modifier = Modifier.fillMaxWidth())
                }
            },
            adminViewModel = adminViewModel,
            title = nav.advertTitle,
            message = nav.advertBody,
            onChange = {},
            confirmLabel = nav.advertBtnLabel.ifBlank { "OK" },
            destructive = false,
            onDismiss = { advertPopup.value = null },
            selected = 0, page = 0, tab = 0,
        )
    }

    // A payment started anywhere in the portal opens the Lenco checkout.
    ClientLencoCheckout(viewModel, authViewModel)
}

/**
 * Shows [tab]. A root move (the bottom bar, the drawer) starts a fresh history that leads back to
 * HOME; a non-root move keeps the current tab to come back to.
 */
fun navigateTo(
    backStack: SnapshotStateList<ClientTab>,
    selectedTab: MutableState<ClientTab>,
    tab: ClientTab,
    isRoot: Boolean = true,
) {
    // Root example: navigateTo FILES leaves the stack as [HOME] with FILES selected; navigateTo
    // HOME leaves it empty.
    if (isRoot) {
        backStack.clear()
        if (tab != ClientTab.HOME) backStack.add(ClientTab.HOME)
    } else {
        // Non-root: pushes the tab being left, so Back returns to it. The same tab can be pushed
        // more than once.
        backStack.add(selectedTab.value)
    }
    selectedTab.value = tab
}

/**
 * One step of Back inside the portal: the previous tab, else HOME, else the default project;
 * at the very root a second Back within two seconds closes the app.
 */
fun stepBackFromShellRoot(
    context: Context,
    selectedTab: MutableState<ClientTab>,
    tabBackStack: SnapshotStateList<ClientTab>,
    selectedHomeProjectId: MutableState<String>,
    lastShellBackPress: MutableState<Long>,
) {
    when {
        tabBackStack.isNotEmpty() -> {
            // Pops the newest entry, the tab that was left last.
            val previous = tabBackStack.removeAt(tabBackStack.lastIndex)
            // Leaving a project opened from Home goes back to Home's default project.
            if (previous == ClientTab.HOME && selectedTab.value == ClientTab.HOME) selectedHomeProjectId.value = ""
            selectedTab.value = previous
        }
        // No history left but off Home: go straight to Home.
        selectedTab.value != ClientTab.HOME -> selectedTab.value = ClientTab.HOME
        // On Home with a chosen project: clear it before any exit prompt.
        selectedHomeProjectId.value.isNotBlank() -> selectedHomeProjectId.value = ""
        else -> {
            val now = System.currentTimeMillis()
            // Example: root presses at 10000 ms and 11500 ms differ by 1500, which is under 2000,
            // so the app finishes. A press at 12500 ms differs by 2500, so the toast shows again
            // and the timer restarts. If the context is not an Activity, the finishing press does
            // nothing.
            if (now - lastShellBackPress.value < 2000) {
                (context as? Activity)?.finish()
            } else {
                lastShellBackPress.value = now
                Toast.makeText(context, "Press back again to exit", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
