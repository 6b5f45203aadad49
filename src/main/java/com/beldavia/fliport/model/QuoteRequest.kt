/*
 * Holds a client's quote request for one service, keeping the client and service names beside
 * their IDs.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * Every property has a default, so it builds with no arguments, and createdAt is then the
 * construction time.
 */
data class QuoteRequest(
    val id: String = "",
    val clientId: String = "",
    val clientName: String = "",
    val clientEmail: String = "",
    val serviceId: String = "",
    val serviceTitle: String = "",
    val notes: String = "",
    val status: String = "pending",
    val createdAt: Timestamp = Timestamp.now(),
    val durationMinutes: Int = 0,
    val amount: Double = 0.0
)
