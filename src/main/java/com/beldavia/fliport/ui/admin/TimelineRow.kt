/*
 * Draws one entry of an activity timeline. The event's type picks an icon and tint through
 * style(). The left column holds the tinted circle and, unless the row is last, a 2dp connector
 * below it. The right column stacks the title, an optional body and a meta line that ends with
 * timeAgo of the event's timestamp. The connector can stretch to the row's full height only
 * because the row's height is set to IntrinsicSize.Min.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.success

/** The icon and colour of each kind of activity. */
private fun ActivityType.style(): Pair<ImageVector, Color> = when (this) {
    // There is no else branch, so the compiler requires a case for every ActivityType value, and
    // adding a new type fails to build until it gets a line here.
    ActivityType.UPLOAD -> Icons.Default.CloudUpload to Color(0xFF1E88E5)
    ActivityType.MESSAGE -> Icons.AutoMirrored.Filled.Chat to Color(0xFF6366F1)
    ActivityType.TASK_REVIEW -> Icons.Default.RateReview to orange
    ActivityType.TASK_DONE -> Icons.Default.TaskAlt to success
    ActivityType.APPROVAL -> Icons.Default.CheckCircle to success
    ActivityType.NEW_CLIENT -> Icons.Default.PersonAdd to Color(0xFF10B981)
    ActivityType.QUOTE -> Icons.Default.Receipt to orange
    ActivityType.COMMENT -> Icons.AutoMirrored.Filled.Comment to inkDim
    ActivityType.REJECTION -> Icons.Default.Cancel to error
}

/**
 * One event of the activity timeline: its icon on the timeline's line (which stops at the last
 * event), the title and body, and who and when.
 */
@Composable
internal fun TimelineRow(event: ActivityEvent, isLast: Boolean) {
    // The pair is destructured so the same colour tints the icon and, at lower alpha, its circle.
    val (icon, color) = event.type.style()
    // IntrinsicSize.Min makes the row as tall as its tallest child, normally the text column. That
    // gives fillMaxHeight in the left column a bounded height, so the connector reaches the row's
    // bottom.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The circle uses the type colour at 0.14 alpha behind a full-strength 16dp icon of
            // the same colour.
            Box(
                Modifier.size(32.dp).background(color.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(16.dp), tint = color) }
            // weight(1f) gives the connector whatever height is left below the 32dp circle.
            // Leaving it out for the last row makes the line end at the final icon.
            if (!isLast) Box(Modifier.width(2.dp).weight(1f).fillMaxHeight().background(border))
        }
        // The 16dp bottom padding counts toward the row's height, so it spaces the rows apart and
        // also extends the connector across the gap to the next icon.
        Column(Modifier.weight(1f).padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(event.title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (event.body.isNotBlank()) Text(event.body, color = inkDim, fontSize = 12.sp)
            // Blank parts are dropped before joining, so no stray separators appear. For example,
            // an empty clientName with tag "Logo" gives "Logo · 3h ago". The timestamp is turned
            // into epoch milliseconds with toDate().time, and timeAgo never returns blank, so the
            // time always shows.
            Text(
                listOf(event.clientName, event.tag, timeAgo(event.timestamp.toDate().time)).filter { it.isNotBlank() }.joinToString(" · "),
                color = inkMute, fontSize = 11.sp,
            )
        }
    }
}
