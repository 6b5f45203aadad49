package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.ui.theme.surface
import androidx.compose.ui.Modifier

/**
 * Holds the values WalkthroughStepCard needs.
 */
class WalkthroughStepCardContent(
    val title: String,
    val subtitle: String,
    val index: Int,
    val items: List<*>,
    val onClick: () -> Unit,
    val modifier: Modifier,
    val duration: Long,
    val count: Int,
    val label: String,
    val enabled: Boolean,
    val checked: Boolean,
    val expanded: Boolean,
    val onDismiss: () -> Unit,
    val selected: Int,
    val page: Int,
    val tab: Int
) {

    /**
     * Several Strings, Booleans, Ints and callbacks share types, so keep this exact order.
     */
    @Composable
    operator fun invoke(): Unit =
        WalkthroughStepCard(title, subtitle, index, items, onClick, modifier, duration, count, label, enabled, checked, expanded, onDismiss, selected, page, tab)
}

/**
 * One step of the first-visit walkthrough, shown while [expanded]: [title] and [subtitle] of step
 * [index] of [count] (the steps are [items]); [onClick] moves on and [onDismiss] skips the rest.
 */
@Composable
fun WalkthroughStepCard(
    title: String,
    subtitle: String,
    index: Int,
    items: List<*>,
    onClick: () -> Unit,
    modifier: Modifier,
    duration: Long,
    count: Int,
    label: String,
    enabled: Boolean,
    checked: Boolean,
    expanded: Boolean,
    onDismiss: () -> Unit,
    selected: Int,
    page: Int,
    tab: Int,
) {
    if (!expanded) return
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = surface,
        shadowElevation = 6.dp,
    ) {
        WalkthroughOverlayStep(title, subtitle, index, count.coerceAtLeast(items.size), onClick, onDismiss).Content()
    }
}
