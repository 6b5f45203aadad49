/*
 * Holds one activity event and its last-in-list flag, and draws them with TimelineRow inside the
 * animated-visibility scope it is given.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

class TimelineEventItem(private val event: ActivityEvent, private val isLast: Boolean) {
    @Composable
    fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        with(animatedVisibilityScope) {
            TimelineRow(event = event, isLast = isLast)
        }
    }
}
