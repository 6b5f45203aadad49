/*
 * Holds one notification for a recipient: its text, an image link, a screen and target id, and a
 * read flag.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * Every field has a default, so createdAt is stamped at construction time.
 */
data class AppNotification(
    val id:           String    = "",
    val recipientId:  String    = "",
    val type:         String    = "",   // a plain String, not an enum
    val title:        String    = "",
    val body:         String    = "",
    val screen:       String    = "",
    val targetId:     String    = "",
    val imageUrl:     String    = "",
    val read:         Boolean   = false,
    val createdAt:    Timestamp = Timestamp.now()
)
