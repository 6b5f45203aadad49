package com.beldavia.fliport.ui.admin

import com.google.firebase.Timestamp

// ── Models ────────────────────────────────────────────────────

data class ActivityEvent(
    val id: String,
    val type: ActivityType,
    val title: String,
    val body: String,
    val timestamp: Timestamp,
    val clientName: String = "",
    val tag: String = ""
)
