/*
 * Builds one activity timeline from three admin streams: files, clients and quotes. Each record
 * becomes an ActivityEvent with a prefixed id, a title and a timestamp. The events are then sorted
 * newest first and bucketed under a day label from dayLabel. The list recomputes on every
 * recomposition, so any new emission from one of the three flows reorders and regroups everything.
 * Each day's header and events are drawn through DateLabelItem and TimelineEventItem inside one
 * LazyColumn.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.viewmodel.AdminViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The studio's activity, newest first and grouped by day: files uploaded, approved or rejected,
 * clients joining, and quotes written.
 */
@Composable
fun AdminActivityScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // All three flows are collected here, so a change in any one of them rebuilds the whole
    // timeline below.
    val files by viewModel.files.collectAsState()
    val clients by viewModel.clients.collectAsState()
    val quotes by viewModel.quotes.collectAsState()

    // The "file_", "client_" and "quote_" prefixes keep ids unique across kinds, which matters
    // because they become LazyColumn keys and a file and a quote could share a raw id.
    val events = buildList {
        files.forEach { f ->
            val type = when (f.approvalStatus) {
                FileApprovalStatus.APPROVED -> ActivityType.APPROVAL
                FileApprovalStatus.REJECTED -> ActivityType.REJECTION
                else -> ActivityType.UPLOAD
            }
            val title = when (type) {
                ActivityType.APPROVAL -> "File approved"
                ActivityType.REJECTION -> "File rejected"
                else -> "File uploaded"
            }
            add(ActivityEvent("file_${f.id}", type, title, f.name, f.uploadedAt, f.clientName, f.ext.uppercase()))
        }
        // A client with a blank name is listed by email, and the event is timed by the account's
        // createdAt.
        clients.forEach { c -> add(ActivityEvent("client_${c.id}", ActivityType.NEW_CLIENT, "New client", c.name.ifBlank { c.email }, c.createdAt, c.company)) }
        quotes.forEach { q ->
            val kind = if (isInvoiceDocument(q)) "Invoice" else "Quote"
            // "%,.0f" rounds to whole units with grouping, e.g. 12500.4 becomes "12,500" in an
            // English locale.
            add(ActivityEvent("quote_${q.id}", ActivityType.QUOTE, "$kind: ${q.title}", "K ${"%,.0f".format(q.amount)}", q.createdAt, q.clientName, q.status.name.lowercase()))
        }
    }.sortedByDescending { it.timestamp }

    // groupBy keeps keys in first-seen order, and the events are already sorted newest first, so
    // days come out newest first and each day's events keep that order.
    val groups = events.groupBy { dayLabel(it.timestamp.toDate().time) }.toList()

    Column(Modifier.fillMaxSize().background(pageBg)) {
        FlipportTopBar("Activity", onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp)) {
            // The empty state appears only when all three sources are empty, and then groups is
            // empty too.
            if (events.isEmpty()) {
                item { EmptyState(Icons.Default.History, "No activity yet", "Uploads, new clients and quotes show here") }
            }
            groups.forEachIndexed { groupIndex, (label, dayEvents) ->
                item(key = "day_$label") { DateLabelItem(groupIndex, label).invoke(this) }
                itemsIndexed(dayEvents, key = { _, e -> e.id }) { i, e ->
                    AnimatedVisibility(visible = true, enter = fadeIn()) {
                        // isLast is true only for the final event of each day, not of the whole
                        // list.
                        TimelineEventItem(e, isLast = i == dayEvents.lastIndex).invoke(this)
                    }
                }
            }
        }
    }
}

/** "Today", "Yesterday", or the day's date, e.g. "Mon 3 Mar 2025". */
private fun dayLabel(millis: Long): String {
    val day = Calendar.getInstance().apply { timeInMillis = millis }
    val today = Calendar.getInstance()
    // Both year and day-of-year must match, because day-of-year alone repeats every year.
    fun sameDay(a: Calendar, b: Calendar) = a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    if (sameDay(day, today)) return "Today"
    // Calendar rolls the year back here, so on 1 January a timestamp from 31 December still reads
    // "Yesterday".
    today.add(Calendar.DAY_OF_YEAR, -1)
    if (sameDay(day, today)) return "Yesterday"
    return SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault()).format(day.time)
}
