/*
 * One feedback message with its sender and text, timestamped at construction by default.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp

data class ReviewFeedbackMessage(
    val sender: String = "",
    val text: String = "",
    val createdAt: Timestamp = Timestamp.now()
)
