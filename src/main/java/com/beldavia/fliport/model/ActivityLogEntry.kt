package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * One activity-log event for a client: who did what, on what, & when.
 *
 * `type` and `who` are stored as raw strings so this model stays free of
 * any UI dependency.
 */
data class ActivityLogEntry(
    val id: String = "",
    val clientId: String = "",
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val who: String = "",
    val tag: String = "",
    val targetId: String = "",
    val imageUrl: String = "",
    val createdAt: Timestamp = Timestamp.now()
)
