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
    val stepIndex: Int,
    val steps: List<*>,
    val onNext: () -> Unit,
    val modifier: Modifier,
    val duration: Long,
    val count: Int,
    val label: String,
    val enabled: Boolean,
    val checked: Boolean,
    val visible: Boolean,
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
        WalkthroughStepCard(title, subtitle, stepIndex, steps, onNext, modifier, duration, count, label, enabled, checked, visible, onDismiss, selected, page, tab)
}

/**
 * One step of the first-visit walkthrough, shown while [visible]: [title] and [subtitle] of step
 * [stepIndex] of [count] (the steps are [steps]); [onNext] moves on and [onDismiss] skips the rest.
 */
@Composable
fun WalkthroughStepCard(
    title: String,
    subtitle: String,
    stepIndex: Int,
    steps: List<*>,
    onNext: () -> Unit,
    modifier: Modifier,
    duration: Long,
    count: Int,
    label: String,
    enabled: Boolean,
    checked: Boolean,
    visible: Boolean,
    onDismiss: () -> Unit,
    selected: Int,
    page: Int,
    tab: Int,
) {
    if (!visible) return
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = surface,
        shadowElevation = 6.dp,
    ) {
        WalkthroughOverlayStep(title, subtitle, stepIndex, count.coerceAtLeast(steps.size), onNext, onDismiss).Content()
    }
}
