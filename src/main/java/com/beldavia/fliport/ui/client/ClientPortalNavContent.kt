package com.beldavia.fliport.ui.client

import androidx.compose.animation.AnimatedVisibility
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

private class ClientPortalNavContent(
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
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val navBarInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // The dp sum is converted to pixels once here so that the layout lambda works in whole
        // pixels.
        val claimedHeightPx = with(LocalDensity.current) {
            (ClientBottomNavClearance + navBarInset).roundToPx()
        }
        Column {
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
                        // The bar is bottom-anchored, so when it is taller than the claimed height
                        // the offset goes negative and it draws above the reported top. For
                        // example, a 64dp clearance plus a 24dp inset at density 2 gives 176px,
                        // and a 120px bar is placed at y=56.
                        placeable.placeRelative(0, claimedHeightPx - placeable.height)
                    }
                },
            ) {
                val tab by selectedTab
                val sf by studioFilesCount
                val openTasks by pendingClientTaskCount
                // A null user or null amount counts as 0.0, so no badge shows. The invoice badge
                // is at most 1, never the number of invoices.
                val hasUnpaid = (user.value?.amountRemaining ?: 0.0) > 0.0
                // Falls back to "?" when there is no user or no initials.
                val initials = user.value?.initials ?: "?"
                PortalNavBar(
                    selected = tab,
                    taskCount = taskCount,
                    studioFilesCount = sf,
                    invoiceCount = if (hasUnpaid) 1 else 0,
                    taskOpenCount = openTasks,
                    initials = initials,
                    onSelectTab = { t -> navigateTo(tabBackStack, selectedTab, t) },
                    onOpenMenu = { shellScope.launch { drawerState.open() } },
                    onNavTabBounds = { tab, rect ->
                        when (tab) {
                            // Only the Files and Billing tab bounds are kept. Reports for other
                            // tabs are ignored.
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
