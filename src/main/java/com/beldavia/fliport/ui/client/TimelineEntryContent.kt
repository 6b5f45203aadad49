/*
 * Renders one timeline entry inside an animated-visibility scope by handing it to
 * ActivityTimelineRow, along with whether it is last.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.beldavia.fliport.model.ActivityLogEntry

@Composable
internal fun AnimatedVisibilityScope.TimelineEntryContent(entry: ActivityLogEntry, isLast: Boolean) {
    ActivityTimelineRow(entry, isLast)
}
