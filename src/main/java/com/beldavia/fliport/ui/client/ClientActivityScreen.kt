/*
 * Renders the client's activity log as a vertical timeline grouped under date headings.
 * ClientActivityScreen collects the log and an initialization flag from ClientViewModel. It shows
 * skeleton rows until the user is initialized, an empty state when the log is empty, and otherwise
 * a list grouped by groupLabel. Each entry is drawn by ActivityTimelineRow as an icon circle with
 * a connector line beside an ActivityEventCard; both take their icon, colour and badge from
 * styleFor. A counter incremented every minute is a key of the remembered grouping, so headings
 * are rebuilt as time passes without any new log data.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddTask
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Pending
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.model.ActivityLogEntry
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.ListRowSkeleton
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surfaceAlt
import com.beldavia.fliport.viewmodel.ClientViewModel
import com.google.firebase.Timestamp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Maps an entry's type string to its icon, accent colour and badge text. Any unmatched string,
 * including an empty one, gets the grey bell with "Activity". "quote_new" and "quote_updated"
 * resolve to identical styles. "task_review" and "task_approval" share the icon and colour and
 * differ only in the badge.
 */
private fun styleFor(type: String): ActivityStyle = when (type) {
    "file_upload"    -> ActivityStyle(Icons.Default.CloudUpload,   orange,            "Upload")
    "quote_new"      -> ActivityStyle(Icons.Default.Receipt,       Color(0xFF06B6D4), "Quote")
    "file_approved"  -> ActivityStyle(Icons.Default.CheckCircle,   Color(0xFF10B981), "Approved")
    "file_rejected"  -> ActivityStyle(Icons.Default.Cancel,        Color(0xFFEF4444), "Rejected")
    "task_done"      -> ActivityStyle(Icons.Default.TaskAlt,       Color(0xFF10B981), "Completed")
    "message"        -> ActivityStyle(Icons.Default.Chat,          Color(0xFF3B82F6), "Message")
    "advert"         -> ActivityStyle(Icons.Default.Campaign,      Color(0xFFEC4899), "Promotion")
    "task_created"   -> ActivityStyle(Icons.Default.AddTask,       Color(0xFFF59E0B), "New Task")
    "task_review"    -> ActivityStyle(Icons.Default.Pending,       Color(0xFFF59E0B), "Review")
    "task_approval"  -> ActivityStyle(Icons.Default.Pending,       Color(0xFFF59E0B), "Approval")
    "task_file"      -> ActivityStyle(Icons.Default.AttachFile,    Color(0xFF6366F1), "File Added")
    "task_changes"   -> ActivityStyle(Icons.Default.EditNote,      Color(0xFFEF4444), "Changes")
    "task_updated"   -> ActivityStyle(Icons.Default.Update,        Color(0xFF6366F1), "Updated")
    "quote_updated"  -> ActivityStyle(Icons.Default.Receipt,       Color(0xFF06B6D4), "Quote")
    else             -> ActivityStyle(Icons.Default.Notifications, Color(0xFF64748B), "Activity")
}

/**
 * Builds the short age shown in the card's corner from the milliseconds between now and the
 * timestamp. Integer division truncates, so an entry 95 minutes old gives diff 5,700,000, mins 95
 * (not under 60) and hrs 1, which yields "1h ago".
 */
private fun relativeLabel(ts: Timestamp): String {
    val diff   = System.currentTimeMillis() - ts.toDate().time
    val mins   = diff / 60_000
    val hrs    = diff / 3_600_000
    return when {
        // A timestamp later than the device clock makes diff negative, which is below 60,000, so
        // it reads "Just now".
        diff < 60_000      -> "Just now"
        mins < 60          -> "${mins}m ago"
        hrs  < 24          -> "${hrs}h ago"
        // This branch counts elapsed hours, not calendar days: anything from 24 to 47 hours old
        // reads "Yesterday" with its clock time, in the device's default locale.
        hrs  < 48          -> "Yesterday · ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(ts.toDate())}"
        else               -> SimpleDateFormat("d MMM · HH:mm", Locale.getDefault()).format(ts.toDate())
    }
}

/**
 * Produces the heading an entry is grouped under, from calendar fields in the device's default
 * time zone and locale. Entries fall into Today, Yesterday, the weekday name when in the current
 * week, and otherwise the full date.
 */
private fun groupLabel(ts: Timestamp): String {
    val cal  = Calendar.getInstance().also { it.time = ts.toDate() }
    val today = Calendar.getInstance()
    // The clone lets the day be subtracted without moving `today`. Calendar.add carries across
    // month and year boundaries, so on 1 January this yields 31 December of the previous year.
    val yest  = today.clone() as Calendar
    yest.add(Calendar.DAY_OF_YEAR, -1)
    return when {
        cal.sameDay(today) -> "Today"
        cal.sameDay(yest)  -> "Yesterday"
        // Week matching uses the default locale's WEEK_OF_YEAR, whose first day of the week varies
        // by locale. The same entry can therefore get a weekday heading on one device and a full
        // date on another.
        cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
        cal.get(Calendar.WEEK_OF_YEAR) == today.get(Calendar.WEEK_OF_YEAR) ->
            SimpleDateFormat("EEEE", Locale.getDefault()).format(ts.toDate())
        else -> SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(ts.toDate())
    }
}

/**
 * Compares both year and day-of-year, so the same date in different years never counts as the same
 * day.
 */
private fun Calendar.sameDay(other: Calendar) =
    get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
    get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)

// ── Activity Screen ──────────────────────────────────────────────────────────

@Composable
fun ClientActivityScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    // Both flows are collected as Compose state, so any new emission recomposes the screen.
    val logs        by viewModel.activityLog.collectAsState()
    val initialized by viewModel.userInitialized.collectAsState()
    // Loading depends only on the initialization flag; an empty log after initialization shows the
    // empty state instead of skeletons.
    val isLoading = !initialized

    // Re-compute relative time labels every minute
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the loop starts once when the screen enters composition. It is cancelled
    // with the effect when the screen leaves, since delay suspends cooperatively.
    LaunchedEffect(Unit) {
        while (true) { delay(60_000); tick++ }
    }

    // groupBy keeps labels in the order they first appear and keeps each group's entries in log
    // order. Headings therefore follow the order the view model supplies, and all entries with the
    // same label merge under its first occurrence.
    val grouped = remember(logs, tick) {
        logs.groupBy { groupLabel(it.createdAt) }
    }

    Scaffold(
        topBar = { FlipportTopBar("Activity", onBack) },
        containerColor = pageBg
    ) { padding ->
        when {
            // Six placeholder rows stand in for the list until the user is initialized.
            isLoading -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentPadding = PaddingValues(vertical = 12.dp)
                ) { items(6) { ListRowSkeleton() } }
            }
            // Reached only once initialized, so this means the log really has no entries.
            logs.isEmpty() -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    EmptyState(Icons.Default.Timeline, "No activity yet", "Uploads, messages, tasks & updates will appear here.")
                }
            }
            else -> LazyColumn(
                modifier       = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp)
            ) {
                // Each group emits one header item followed by its entries. Header keys are unique
                // because groupBy yields distinct labels. Entry keys use the entry id, and lazy
                // list keys must be unique across the whole list, so ids must not repeat between
                // entries.
                grouped.entries.forEachIndexed { groupIndex, (label, entries) ->
                    // Date header
                    item(key = "header_$label") {
                        // Extra space separates every group from the one above it except the
                        // first.
                        if (groupIndex > 0) Spacer(Modifier.height(8.dp))
                        Row(
                            modifier              = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 10.dp),
                            verticalAlignment     = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The pill holds the group label in the accent colour on a faint tint
                            // of it.
                            Box(
                                Modifier
                                    .background(orange.copy(0.1f), RoundedCornerShape(20.dp))
                                    .padding(horizontal = 12.dp, vertical = 5.dp)
                            ) {
                                Text(
                                    text       = label,
                                    color      = orange,
                                    fontSize   = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            // The weight makes this 1dp rule fill whatever width the label pill
                            // leaves in the row.
                            Box(Modifier.weight(1f).height(1.dp).background(border))
                        }
                    }

                    // isLast is true only for the final entry of the final group. The last entry
                    // of every earlier group still gets its connector line leading toward the next
                    // heading.
                    itemsIndexed(entries, key = { _, e -> e.id }) { index, entry ->
                        ActivityTimelineRow(
                            entry  = entry,
                            isLast = index == entries.lastIndex && groupIndex == grouped.size - 1
                        )
                    }
                }
                // Trailing space keeps the last card clear of the bottom edge.
                item { Spacer(Modifier.height(32.dp)) }
            }
        }
    }
}

/**
 * Lays out one timeline entry: a fixed 40dp column with the styled icon circle and connector, and
 * the card taking the remaining width. The caller supplies isLast, which removes both the
 * connector and the card's bottom gap.
 */
@Composable
internal fun ActivityTimelineRow(entry: ActivityLogEntry, isLast: Boolean) {
    val style = styleFor(entry.type)
    Row(
        modifier              = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Icon with the connector line down to the next entry
        Column(
            modifier            = Modifier.width(40.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The circle uses the style colour at 12% alpha for its fill and 35% for its outline,
            // with the icon at full colour.
            Box(
                modifier         = Modifier
                    .size(36.dp)
                    .background(style.color.copy(alpha = 0.12f), CircleShape)
                    .border(1.5.dp, style.color.copy(alpha = 0.35f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(style.icon, null, Modifier.size(16.dp), tint = style.color)
            }
            // The connector is a fixed 12dp stub below the circle rather than one stretched to the
            // card's height.
            if (!isLast) {
                Box(
                    Modifier
                        .width(2.dp)
                        .height(12.dp)
                        .background(border)
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // The 8dp bottom padding spaces consecutive rows; the last row gets none.
        Column(
            Modifier
                .weight(1f)
                .padding(bottom = if (isLast) 0.dp else 8.dp)
        ) {
            ActivityEventCard(entry, style)
        }
    }
}

/**
 * Draws the white rounded card for one entry. The top row pairs the type badge with the relative
 * age, and the title and optional body sit below it. A footer appears only when the entry has an
 * author or a tag.
 */
@Composable
private fun ActivityEventCard(entry: ActivityLogEntry, style: ActivityStyle) {
    Column(
        modifier            = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .border(1.dp, border, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .background(style.color.copy(alpha = 0.1f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 7.dp, vertical = 2.dp)
            ) {
                Text(
                    text          = style.badge,
                    color         = style.color,
                    fontSize      = 10.sp,
                    fontWeight    = FontWeight.Bold,
                    letterSpacing = 0.3.sp
                )
            }
            // The age is computed from the clock when this text composes, through relativeLabel.
            Text(
                text     = relativeLabel(entry.createdAt),
                color    = inkMute,
                fontSize = 10.sp
            )
        }
        // The title is capped at two lines and ends with an ellipsis when it runs longer.
        Text(
            text       = entry.title,
            color      = ink,
            fontSize   = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines   = 2,
            overflow   = TextOverflow.Ellipsis
        )
        // A blank body emits nothing, so the column's 4dp spacing adds no empty gap.
        if (entry.body.isNotBlank()) {
            Text(
                text     = entry.body,
                color    = inkDim,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The footer row is skipped entirely when both author and tag are blank; otherwise only
        // the non-blank parts appear.
        if (entry.who.isNotBlank() || entry.tag.isNotBlank()) {
            Row(
                modifier              = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment     = Alignment.CenterVertically
            ) {
                if (entry.who.isNotBlank()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment     = Alignment.CenterVertically
                    ) {
                        // The person icon is decorative and passes a null content description.
                        Icon(Icons.Default.Person, null, Modifier.size(11.dp), tint = inkMute)
                        Text(
                            text     = entry.who,
                            color    = inkMute,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The tag is drawn as a small single-line chip on the alternate surface colour.
                if (entry.tag.isNotBlank()) {
                    Box(
                        Modifier
                            .background(surfaceAlt, RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text     = entry.tag,
                            color    = inkDim,
                            fontSize = 10.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
