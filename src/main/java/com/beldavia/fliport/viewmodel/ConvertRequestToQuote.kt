/*
 * Turns a client's quote request into an AWAITING quote, saves it, and then dismisses the request.
 * It looks for a matching service to fill in the category and task count. It also sets the issue
 * date and an expiry date 15 days later, and splits the requested amount into a price per minute.
 * Errors from either write go into _opError through runCatching.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteLine
import com.beldavia.fliport.model.QuoteRequest
import com.beldavia.fliport.model.QuoteStatus
import com.google.firebase.Timestamp

suspend fun AdminViewModel.convertRequestToQuote(request: QuoteRequest) = runCatching {
    val today   = java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.getDefault()).format(java.util.Date())
    // The expiry is 15 days after today's local date, so a request converted on the 10th of a
    // month expires on the 25th.
    val expiry  = java.time.LocalDate.now().plusDays(15).let {
        it.format(java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy"))
    }
    // A duration of zero or less becomes 1, so the per-minute division in the quote line never
    // divides by zero.
    val minutes = request.durationMinutes.coerceAtLeast(1)
    // First service whose trimmed title matches or overlaps the requested service title
    val matchedService = services.value.firstOrNull { svc ->
        svc.title.trim().isNotBlank() && (
            svc.title.trim().equals(request.serviceTitle, ignoreCase = true) ||
            request.serviceTitle.contains(svc.title.trim(), ignoreCase = true) ||
            svc.title.trim().contains(request.serviceTitle, ignoreCase = true)
        )
    }
    // With no matching service, the category falls back to the requested title and the task count
    // to 0. For example, an amount of 120 over 60 minutes gives quantity 60 at a price of 2.0. An
    // amount of 0 or less leaves the line price unset.
    val quote = Quote(
        title          = request.serviceTitle,
        clientId       = request.clientId,
        clientName     = request.clientName,
        status         = QuoteStatus.AWAITING,
        amount         = request.amount,
        issued         = today,
        expires        = expiry,
        notes          = request.notes,
        createdAt      = Timestamp.now(),
        requestedByClient = true,
        durationMinutes = minutes,
        clientEmail    = request.clientEmail,
        serviceCategory = matchedService?.title ?: request.serviceTitle,
        serviceTaskCount = matchedService?.defaultTaskCount ?: 0,
        lines = if (request.amount > 0) listOf(QuoteLine(
            label       = request.serviceTitle,
            description = request.notes,
            quantity    = minutes,
            price       = request.amount / minutes
        )) else listOf(QuoteLine(
            label       = request.serviceTitle,
            description = request.notes,
            quantity    = minutes
        ))
    )
    firebase.createQuote(quote)
    // This runs only after createQuote returns, so a failed quote write leaves the request in
    // place.
    firebase.dismissQuoteRequest(request.id)
}.onFailure { _opError.value = it.message }
