/*
 * Builds the client portal's bottom navigation area: an optional loading strip stacked above a tab
 * bar whose reported height is fixed to the nav clearance plus the system navigation bar inset.
 * ClientPortalNavContent holds state handed in by its owner, and each time it is invoked it reads
 * the selected tab, badge counts and user and passes them to PortalNavBar as plain values. Taps
 * flow back out through callbacks. A tab tap goes to navigateTo with the back stack and
 * selected-tab state, and the initials button opens the drawer in the shared scope. The Files and
 * Billing tabs write their window bounds into two state holders the owner can read.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.surface
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import com.beldavia.fliport.model.AppUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Most constructor values are state holders owned elsewhere and read at composition, but taskCount
 * is a plain Int fixed when the instance is built. Only filesNavBounds and billingNavBounds are
 * written here, while selectedTab and tabBackStack are only passed to navigateTo.
 */
internal class ClientPortalNavContent(
    private val isTabLoading: MutableState<Boolean>,
    private val taskCount: Int,
    private val shellScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val selectedTab: MutableState<ClientTab>,
    private val studioFilesCount: State<Int>,
    private val pendingClientTaskCount: State<Int>,
    private val user: State<AppUser?>,
    private val tabBackStack: SnapshotStateList<ClientTab>,
    private val filesNavBounds: MutableState<Rect?>,
    private val billingNavBounds: MutableState<Rect?>,
) {
    @Composable
    operator fun invoke() {
        // The bottom padding of the system navigation bar, in dp, which is zero when the system
        // reports no such bar.
        val navBarInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // Converts the total claim to whole pixels, for example 64dp clearance plus a 24dp inset
        // at density 2.75 gives 88dp, which is 242 px.
        val claimedHeightPx = with(LocalDensity.current) {
            (ClientBottomNavClearance + navBarInset).roundToPx()
        }
        Column {
            // Because this sits above the Box in the Column, the 2dp strip adds to the area's
            // height while visible. It fades in over 100 ms and out over 200 ms.
            AnimatedVisibility(
                visible = isTabLoading.value,
                enter = fadeIn(animationSpec = tween(100)),
                exit = fadeOut(animationSpec = tween(200)),
            ) {
                FliportNavTabLoadBar()
            }
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier.layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    // Report a fixed height (nav clearance plus the system nav bar
                    // inset) and anchor the bar to the bottom of that space.
                    layout(placeable.width, claimedHeightPx) {
                        // With a 242 px claim and a bar measured at 176 px, the bar is placed at y
                        // = 66. That leaves 66 px under it for the inset. If the content is taller
                        // than the claim, y goes negative and the bar extends above the reported
                        // space.
                        placeable.placeRelative(0, claimedHeightPx - placeable.height)
                    }
                },
            ) {
                // Reading the states through delegates inside this content lambda means a change
                // to any of them recomposes the bar with fresh values.
                val tab by selectedTab
                val studioFiles by studioFilesCount
                val openTasks by pendingClientTaskCount
                // A missing user or a remaining amount of zero or less means nothing is unpaid.
                // The Billing badge is then 1 or 0, never the amount itself.
                val hasUnpaid = (user.value?.amountRemaining ?: 0.0) > 0.0
                // Shows "?" while no user is loaded.
                val initials = user.value?.initials ?: "?"
                PortalNavBar(
                    selected = tab,
                    taskCount = taskCount,
                    studioFilesCount = studioFiles,
                    invoiceCount = if (hasUnpaid) 1 else 0,
                    taskOpenCount = openTasks,
                    initials = initials,
                    onSelectTab = { t -> navigateTo(tabBackStack, selectedTab, t) },
                    onOpenMenu = { shellScope.launch { drawerState.open() } },
                    onNavTabBounds = { tab, rect ->
                        when (tab) {
                            // Only the Files and Billing positions are kept, and bounds reported
                            // by the other tabs are dropped.
                            ClientTab.FILES -> filesNavBounds.value = rect
                            ClientTab.BILLING -> billingNavBounds.value = rect
                            else -> Unit
                        }
                    },
                )
            }
        }
    }
}

/** Height the bottom bar claims above the system navigation bar. */
val ClientBottomNavClearance: Dp = 64.dp

/** A thin running bar shown over the bottom bar while a tab loads. */
@Composable
fun FliportNavTabLoadBar() {
    // With no progress value given, the indicator runs indeterminately as a full-width 2dp line.
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(2.dp), color = orange, trackColor = orangeContainer)
}

/**
 * The bottom bar: Home, Tasks, Files, Inbox and Billing with their badges, and the client's
 * initials, which open the drawer. Each tab reports where it sits through [onNavTabBounds].
 */
@Composable
fun PortalNavBar(
    selected: ClientTab,
    taskCount: Int,
    studioFilesCount: Int,
    invoiceCount: Int,
    taskOpenCount: Int,
    initials: String,
    onSelectTab: (ClientTab) -> Unit,
    onOpenMenu: () -> Unit,
    onNavTabBounds: (ClientTab, Rect) -> Unit,
) {
    // The order of this list is the left-to-right order of the tabs.
    val items = listOf(
        Triple(ClientTab.HOME, "Home", Icons.Default.Home),
        Triple(ClientTab.TASKS, "Tasks", Icons.Default.TaskAlt),
        Triple(ClientTab.FILES, "Files", Icons.Default.Folder),
        Triple(ClientTab.INBOX, "Inbox", Icons.Default.Email),
        Triple(ClientTab.BILLING, "Billing", Icons.Default.Receipt),
    )
    Surface(color = surface, shadowElevation = 8.dp) {
        // The row's height equals ClientBottomNavClearance, so in the wrapper above, the rest of
        // the claimed space is exactly the system inset.
        Row(
            Modifier.fillMaxWidth().height(ClientBottomNavClearance).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            items.forEach { (tab, label, icon) ->
                // Tasks waiting on the client win over the plain open-task dot.
                val badge = when (tab) {
                    // Home and Inbox always fall to the else branch and get 0, so they never show
                    // a badge.
                    ClientTab.TASKS -> taskOpenCount
                    ClientTab.FILES -> studioFilesCount
                    ClientTab.BILLING -> invoiceCount
                    else -> 0
                }
                val tint = if (tab == selected) orange else inkMute
                // Weight 1 splits the width left after the fixed 36dp initials button evenly among
                // the five tabs. The position callback fires whenever layout places the tab, so
                // bounds stay current after size or position changes. Test tags follow the enum
                // name, such as nav_FILES.
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onSelectTab(tab) }
                        .onGloballyPositioned { onNavTabBounds(tab, it.boundsInWindow()) }
                        .testTag("nav_${tab.name}")
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A positive count shows an orange numbered badge. For Tasks only, a zero
                    // pending count with taskCount above zero shows a grey dot without a number.
                    // For example, pending 0 and taskCount 3 gives the dot, while pending 2 gives
                    // an orange "2".
                    BadgedBox(badge = {
                        if (badge > 0) Badge(containerColor = orange) { Text(badge.toString()) }
                        else if (tab == ClientTab.TASKS && taskCount > 0) Badge(containerColor = inkMute)
                    }) {
                        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
                    }
                    Text(label, color = tint, fontSize = 10.sp, fontWeight = if (tab == selected) FontWeight.Bold else FontWeight.Normal)
                }
            }
            // The initials button is a dark 36dp circle at the row's end. It calls onOpenMenu
            // directly rather than selecting a tab.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(ink)
                    .clickable(onClick = onOpenMenu)
                    .testTag("nav_menu"),
                contentAlignment = Alignment.Center,
            ) {
                // At most two characters are shown, so "?" stays as it is and longer initials are
                // cut to their first two characters.
                Text(initials.take(2), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
