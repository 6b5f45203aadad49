package com.beldavia.fliport.ui.admin

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** How long ago a moment was: "Just now", "5m ago", "3h ago", "2d ago", then the date. */
internal fun timeAgo(epochMillis: Long): String {
    val minutes = (System.currentTimeMillis() - epochMillis) / 60_000
    return when {
        minutes < 1 -> "Just now"
        minutes < 60 -> "${minutes}m ago"
        minutes < 24 * 60 -> "${minutes / 60}h ago"
        minutes < 7 * 24 * 60 -> "${minutes / (24 * 60)}d ago"
        else -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(epochMillis))
    }
}
