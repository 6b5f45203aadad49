/*
 * Builds the portal's navigation drawer from values passed in and two ClientViewModel state flows.
 * PortalDrawerSheetContent stores every argument when it is built and forwards them unchanged, so
 * a caller with only a no-argument composable slot can still show the sheet. Inside the sheet, the
 * projects list and the refresh flag are collected as Compose state, so a new value in either flow
 * recomposes the drawer. Every clickable item except Refresh files calls onClose with null before
 * its own callback, so the drawer is asked to close before the destination changes.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.components.ProfileAvatar
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.surface

import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

/**
 * Holds the values PortalDrawerSheet needs, so it can be invoked wherever a composable
 * content function is expected.
 */
class PortalDrawerSheetContent(
    val clientViewModel: ClientViewModel,
    val authViewModel: AuthViewModel,
    val drawerState: DrawerState,
    val isAdminView: Boolean,
    val adminViewModel: AdminViewModel,
    val userName: String,
    val userEmail: String,
    val onBack: (Any?) -> Unit,
    val onLogout: (Any?) -> Unit,
    val onNavigate: (Any?) -> Unit,
    val onSelectProject: (Any?) -> Unit,
    val onOpenSharedFiles: (Any?) -> Unit,
    val onClose: (Any?) -> Unit,
    val onRefresh: () -> Unit,
    val selectedTabOrdinal: Int,
    val filesBadge: Int,
    val tasksBadge: Int
) {

    /**
     * Keep PortalDrawerSheet's parameter order. userName and userEmail are both String and
     * selectedTabOrdinal, filesBadge and tasksBadge are all Int, so a swap still compiles.
     */
    @Composable
    operator fun invoke(): Unit =
        PortalDrawerSheet(clientViewModel, authViewModel, drawerState, isAdminView, adminViewModel, userName, userEmail, onBack, onLogout, onNavigate, onSelectProject, onOpenSharedFiles, onClose, onRefresh, selectedTabOrdinal, filesBadge, tasksBadge)
}

/**
 * The portal's drawer: who is signed in, every tab, the client's projects and the way out.
 * [isAdminView] is true in the studio's view of the portal, which adds each project's shared-files
 * board ([onOpenSharedFiles] with its id) and swaps Log out for leaving the view ([onBack]).
 * [onNavigate] gets a [ClientTab], [onSelectProject] a project id; [selectedTabOrdinal] is the open
 * tab's ordinal, [filesBadge] and [tasksBadge] the Files and Tasks badges.
 */
@Composable
fun PortalDrawerSheet(
    clientViewModel: ClientViewModel,
    authViewModel: AuthViewModel,
    drawerState: DrawerState,
    isAdminView: Boolean,
    adminViewModel: AdminViewModel,
    userName: String,
    userEmail: String,
    onBack: (Any?) -> Unit,
    onLogout: (Any?) -> Unit,
    onNavigate: (Any?) -> Unit,
    onSelectProject: (Any?) -> Unit,
    onOpenSharedFiles: (Any?) -> Unit,
    onClose: (Any?) -> Unit,
    onRefresh: () -> Unit,
    selectedTabOrdinal: Int,
    filesBadge: Int,
    tasksBadge: Int,
) {
    // The project list is collected here rather than passed in, so a change in the view model's
    // projects updates the PROJECTS section without the caller rebuilding the sheet.
    val projects by clientViewModel.projects.collectAsState()
    // This flag only switches the label of the refresh item further down; it does not disable the
    // item.
    val refreshing by clientViewModel.filesRefreshing.collectAsState()
    // The drawer shows the tabs in this list's order, not the enum's. Selection is matched by
    // ordinal, so it still follows the enum. A ClientTab left out of this list has no drawer item.
    val entries = listOf(
        ClientTab.HOME to "Home", ClientTab.PROJECTS to "Projects", ClientTab.TASKS to "Tasks",
        ClientTab.FILES to "Files", ClientTab.INBOX to "Inbox", ClientTab.QUOTES to "Quotes & invoices",
        ClientTab.SERVICES to "Services", ClientTab.DOCUMENTS to "Documents",
        ClientTab.DELIVERABLES to "Deliverables", ClientTab.ACTIVITY to "Activity", ClientTab.SETTINGS to "Settings",
    )
    ModalDrawerSheet(drawerContainerColor = surface) {
        // The whole drawer scrolls as one column, so a long project list pushes the refresh and
        // exit items further down.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 16.dp)) {
            Row(
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProfileAvatar(name = userName, email = userEmail, photoUrl = "", sizeDp = 44)
                Column {
                    Text(userName, color = ink, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text(userEmail, color = inkMute, fontSize = 12.sp)
                }
            }
            HorizontalDivider(color = border, modifier = Modifier.padding(vertical = 8.dp))
            // Each entry is a tab paired with its label and is taken apart into t and label.
            entries.forEach { (t, label) ->
                val badge = when (t) {
                    // Only Tasks and Files carry counts; every other tab gets 0. A count of 0 or
                    // below shows no badge, so tasksBadge = 3 shows "3" on Tasks while filesBadge
                    // = 0 leaves Files bare.
                    ClientTab.TASKS -> tasksBadge
                    ClientTab.FILES -> filesBadge
                    else -> 0
                }
                // An item is highlighted only when its ordinal equals selectedTabOrdinal. The test
                // tag is built from the enum name, for example drawer_TASKS, so UI tests can find
                // each item.
                NavigationDrawerItem(
                    label = { Text(label) },
                    selected = selectedTabOrdinal == t.ordinal,
                    onClick = { onClose(null); onNavigate(t) },
                    badge = if (badge > 0) { { Text(badge.toString(), color = orange, fontWeight = FontWeight.Bold) } } else null,
                    modifier = Modifier.padding(horizontal = 12.dp).testTag("drawer_${t.name}"),
                )
            }
            // With no projects, the PROJECTS heading is left out as well.
            if (projects.isNotEmpty()) {
                Text(
                    "PROJECTS", color = inkMute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 28.dp, top = 16.dp, bottom = 4.dp),
                )
                // Project items are never marked selected. In admin view the badge slot holds a
                // Shared files button. Its click closes the drawer and sends the same project id
                // to onOpenSharedFiles instead of onSelectProject.
                projects.forEach { p ->
                    NavigationDrawerItem(
                        label = { Text(p.title, maxLines = 1) },
                        selected = false,
                        onClick = { onClose(null); onSelectProject(p.id) },
                        badge = if (isAdminView) { { TextButton(onClick = { onClose(null); onOpenSharedFiles(p.id) }) { Text("Shared files", fontSize = 12.sp) } } } else null,
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }
            HorizontalDivider(color = border, modifier = Modifier.padding(vertical = 8.dp))
            // This item calls onRefresh directly without closing the drawer, so the label can
            // change to "Refreshing files…" while the drawer stays open.
            NavigationDrawerItem(
                label = { Text(if (refreshing) "Refreshing files…" else "Refresh files") },
                selected = false,
                onClick = onRefresh,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
            // Exactly one exit item is shown. Both branches close the drawer first and then pass
            // null to their callback.
            if (isAdminView) {
                NavigationDrawerItem(
                    label = { Text("Exit client view") },
                    selected = false,
                    onClick = { onClose(null); onBack(null) },
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
            } else {
                NavigationDrawerItem(
                    label = { Text("Log out", color = error) },
                    selected = false,
                    onClick = { onClose(null); onLogout(null) },
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
            }
        }
    }
}
