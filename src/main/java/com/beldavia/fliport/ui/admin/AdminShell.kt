/*
 * Hosts the admin's main frame: a modal drawer of links to other admin screens wraps a Scaffold
 * whose bottom bar switches tabs, while AdminShellPaddedContent draws the body with the Scaffold's
 * padding. One saveable tabState is shared by the bar, the notification handler and the body. It
 * is restored once from PreferencesRepository and then written back on every change. Badge counts
 * come from the view model's files checked against the seen ids in PreferencesRepository, and from
 * the unread counts of the admin's threads observed through the Firebase repository.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.DesignServices
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.ui.components.ProfileAvatar
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.util.PendingNavigation
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.unseenPendingClientFileCount
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The admin shell's bottom tabs. Their names are what PreferencesRepository stores as the last tab. */
enum class AdminTab { HOME, CLIENTS, PROJECTS, FILES, INBOX }

/** The bottom bar's order, which also sets the slide direction between tabs. */
val NAV_TABS: List<AdminTab> = listOf(AdminTab.HOME, AdminTab.CLIENTS, AdminTab.PROJECTS, AdminTab.FILES, AdminTab.INBOX)

/**
 * The admin's home after sign-in: a drawer with the other admin screens, bottom tabs with badges
 * of unseen items, and the chosen tab's content. The last tab is stored and comes back on the
 * next start.
 */
@Composable
fun AdminShell(
    adminViewModel: AdminViewModel,
    authViewModel: AuthViewModel,
    onNavigateToQuotes: () -> Unit,
    onNavigateToServices: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToActivity: () -> Unit,
    onNavigateToAdvertising: () -> Unit,
    onNavigateToStatistics: () -> Unit,
    onNavigateToChat: (String, String) -> Unit,
    onViewAsClient: (String, String) -> Unit,
) {
    val context = LocalContext.current
    // Created once per composition of the shell and used for both the stored tab and the seen file
    // ids.
    val prefs = remember { PreferencesRepository(context) }
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // rememberSaveable keeps the tab across activity recreation; HOME shows until the stored tab
    // is read.
    val tabState = rememberSaveable { mutableStateOf(AdminTab.HOME) }
    // Set when a notification opens the files tab, and passed into the tab content.
    val highlightFileId = remember { mutableStateOf<String?>(null) }

    // The stored tab is restored once; from then on every tab change is stored.
    LaunchedEffect(Unit) {
        // Waits for the first stored value; null, or a name no entry matches, leaves HOME.
        // Restoring before collecting matters: the collector's first emission is the current tab,
        // so starting it first would write HOME over the stored tab.
        prefs.lastAdminTab.first()
            ?.let { saved -> AdminTab.entries.firstOrNull { it.name == saved } }
            ?.let { tabState.value = it }
        // collect does not return while the shell is shown, so every later tab change, from the
        // bar or from a notification, is stored.
        snapshotFlow { tabState.value }.collect { prefs.saveLastAdminTab(it.name) }
    }

    // A tapped notification names a screen; one that names a tab opens it, and "files" also
    // highlights the file it points at.
    val pending by PendingNavigation.pending.collectAsState()
    LaunchedEffect(pending) {
        // A screen that matches no tab returns before consume, so the request stays pending.
        val nav = pending ?: return@LaunchedEffect
        // Matched ignoring case: a screen of files picks FILES.
        val tab = AdminTab.entries.firstOrNull { it.name.equals(nav.screen, ignoreCase = true) } ?: return@LaunchedEffect
        // A blank target clears the highlight; other tabs leave it as it was.
        if (tab == AdminTab.FILES) highlightFileId.value = nav.targetId.ifBlank { null }
        tabState.value = tab
        PendingNavigation.consume()
    }

    val files by adminViewModel.files.collectAsState()
    val seenFileIds by prefs.adminSeenFileIds.collectAsState(initial = emptySet())
    // Remembered per view model so recompositions reuse one flow rather than restarting the
    // observation each time.
    val threads by remember(adminViewModel) { adminViewModel.firebase.observeThreads(FirebaseRepository.ADMIN_ID) }
        .collectAsState(initial = emptyList())
    // Rebuilt on each recomposition; tabs missing from the map show no badge. Threads with 2, 0
    // and 5 unread give an inbox badge of 7.
    val badges = mapOf(
        AdminTab.FILES to unseenPendingClientFileCount(files, seenFileIds),
        AdminTab.INBOX to threads.sumOf { it.unreadCount },
    )

    val settings by authViewModel.adminSettings.collectAsState()
    // Built once per pair of view models, keeping the callbacks and state holders captured at that
    // time. Tab changes reach the content through tabState rather than through a rebuild.
    val content = remember(adminViewModel, authViewModel) {
        AdminShellPaddedContent(
            tabState, adminViewModel, authViewModel, drawerState,
            onNavigateToQuotes, onNavigateToServices, onNavigateToSettings,
            onViewAsClient, onNavigateToChat, highlightFileId,
        )
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = surface) {
                Row(
                    Modifier.padding(20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With no admin e-mails, the avatar gets an empty string.
                    ProfileAvatar(settings.adminDisplayName, settings.adminEmails.firstOrNull().orEmpty(), settings.adminPhotoUrl, 44)
                    Column {
                        Text(settings.adminDisplayName.ifBlank { "Admin" }, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(settings.studioName.ifBlank { "Studio" }, color = inkMute, fontSize = 12.sp)
                    }
                }
                HorizontalDivider()
                Spacer(Modifier.height(8.dp))
                // Each entry closes the drawer before it opens its screen.
                fun go(action: () -> Unit) { scope.launch { drawerState.close() }; action() }
                DrawerEntry("Quotes", Icons.Default.Receipt) { go(onNavigateToQuotes) }
                DrawerEntry("Services", Icons.Default.DesignServices) { go(onNavigateToServices) }
                DrawerEntry("Activity", Icons.Default.History) { go(onNavigateToActivity) }
                DrawerEntry("Advertising", Icons.Default.Campaign) { go(onNavigateToAdvertising) }
                DrawerEntry("Statistics", Icons.Default.BarChart) { go(onNavigateToStatistics) }
                DrawerEntry("Settings", Icons.Default.Settings) { go(onNavigateToSettings) }
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                // Log out goes through go as well, so the drawer starts closing before logout is
                // called.
                DrawerEntry("Log out", Icons.AutoMirrored.Filled.Logout) { go { authViewModel.logout() } }
            }
        },
    ) {
        Scaffold(
            containerColor = pageBg,
            bottomBar = {
                NavigationBar(containerColor = surface) {
                    // Items follow NAV_TABS, so reordering that list reorders the bar.
                    NAV_TABS.forEach { tab ->
                        val count = badges[tab] ?: 0
                        // A count of zero shows no badge; tapping writes tabState, which the
                        // stored-tab collector then saves.
                        NavigationBarItem(
                            selected = tabState.value == tab,
                            onClick = { tabState.value = tab },
                            icon = {
                                BadgedBox(badge = { if (count > 0) Badge { Text("$count") } }) {
                                    // No content description; the label below names the tab.
                                    Icon(tab.icon, null)
                                }
                            },
                            label = { Text(tab.label, fontSize = 11.sp) },
                            colors = NavigationBarItemDefaults.colors(selectedIconColor = orange, selectedTextColor = orange, indicatorColor = orangeContainer),
                        )
                    }
                }
            },
        ) { padding -> content(padding) }
    }
}

/**
 * Derived from the enum name, so INBOX reads Inbox; renaming an entry changes both its label and
 * the stored tab name.
 */
private val AdminTab.label: String
    get() = name.lowercase().replaceFirstChar { it.uppercase() }

/**
 * This when is exhaustive, so a new AdminTab entry will not compile until it has an icon.
 */
private val AdminTab.icon: ImageVector
    get() = when (this) {
        AdminTab.HOME -> Icons.Default.Home
        AdminTab.CLIENTS -> Icons.Default.People
        AdminTab.PROJECTS -> Icons.Default.Work
        AdminTab.FILES -> Icons.Default.Folder
        AdminTab.INBOX -> Icons.Default.Inbox
    }

@Composable
private fun DrawerEntry(label: String, icon: ImageVector, onClick: () -> Unit) {
    // selected is always false, so no drawer entry is shown as current.
    NavigationDrawerItem(
        label = { Text(label) },
        icon = { Icon(icon, null) },
        selected = false,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp),
    )
}
