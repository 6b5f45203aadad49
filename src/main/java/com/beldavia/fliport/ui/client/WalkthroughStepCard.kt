/*
 * Bundles a WalkthroughStepCard call in an object whose invoke makes the call. The card draws
 * WalkthroughOverlayStep on a raised rounded surface, or nothing when hidden.
 */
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
    val message: String,
    val step: Int,
    val steps: List<*>,
    val onNext: () -> Unit,
    val modifier: Modifier,
    val duration: Long,
    val count: Int,
    val label: String,
    val enabled: Boolean,
    val checked: Boolean,
    val visible: Boolean,
    val onSkip: () -> Unit,
    val selected: Int,
    val page: Int,
    val tab: Int
) {

    /**
     * Keep the order. The String, Int and () -> Unit parameters repeat, so swaps compile
     * unnoticed.
     */
    @Composable
    operator fun invoke(): Unit =
        WalkthroughStepCard(title, message, step, steps, onNext, modifier, duration, count, label, enabled, checked, visible, onSkip, selected, page, tab)
}

/**
 * One step of the first-visit walkthrough, shown while [visible]: [title] and [message] of step
 * [step] of [count] (the steps are [steps]); [onNext] moves on and [onSkip] skips the rest.
 */
@Composable
fun WalkthroughStepCard(
    title: String,
    message: String,
    step: Int,
    steps: List<*>,
    onNext: () -> Unit,
    modifier: Modifier,
    duration: Long,
    count: Int,
    label: String,
    enabled: Boolean,
    checked: Boolean,
    visible: Boolean,
    onSkip: () -> Unit,
    selected: Int,
    page: Int,
    tab: Int,
) {
    // An early return emits nothing, so a hidden step takes no layout space.
    if (!visible) return
    // fillMaxWidth comes after the caller's modifier, so the caller's padding applies first.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = surface,
        shadowElevation = 6.dp,
    ) {
        // The larger of count and steps.size is passed on. For example, count 2 with 4 steps gives
        // 4.
        WalkthroughOverlayStep(title, message, step, count.coerceAtLeast(steps.size), onNext, onSkip).Content()
    }
}
