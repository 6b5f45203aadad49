/*
 * Holds one quote's client, status, money, line and lifecycle fields as an immutable value;
 * nothing here computes amount from lines.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor for mappers that
 * need one; createdAt's default calls Timestamp.now() on each construction that omits it.
 */
data class Quote(
    val id: String = "",
    val title: String = "",
    val clientId: String = "",
    val clientName: String = "",
    val status: QuoteStatus = QuoteStatus.AWAITING,
    val amount: Double = 0.0,
    val lines: List<QuoteLine> = emptyList(),
    val issued: String = "",
    val expires: String = "",
    val notes: String = "",
    val paymentMethod: String = "Mobile Money",
    val createdAt: Timestamp = Timestamp.now(),
    val requestedByClient: Boolean = false,
    val pdfDriveFileId: String = "",
    val durationMinutes: Int = 0,
    val clientEmail: String = "",
    val isPreSignup: Boolean = false,
    val depositPercent: Int = 70,
    val serviceCategory: String = "",
    val amountPaid: Double = 0.0,
    val sourceQuoteId: String = "",
    val type: String = "quote",
    val serviceTaskCount: Int = 0,
    val estimatedDays: Int = 0,
    val consumedByProjectId: String = "",
    val paidDate: String = "",
    val paymentLabel: String = "",
)
