/*
 * Records a payment against a quote by creating a separate paid invoice for just that amount. It
 * fills in the quote's client id when one is found by email, then moves the original quote to paid
 * or accepted depending on the balance.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun AdminViewModel.recordQuotePayment(quote: Quote, totalAlreadyPaid: Double, amountPaid: Double) {
    try {
        val today = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date())
        // The balance is clamped at zero: amount 1000, 400 already paid and 700 now gives 0, not
        // -100.
        val remaining = (quote.amount - totalAlreadyPaid - amountPaid).coerceAtLeast(0.0)
        // A leftover under a cent counts as fully paid, absorbing floating-point drift.
        val isFullyPaid = remaining <= 0.01
        // Fall back to matching the client by email if clientId is blank
        val resolvedClientId = quote.clientId.ifBlank {
            // If no client matches, the blank id is kept.
            clients.value.firstOrNull { it.email.equals(quote.clientEmail, ignoreCase = true) }?.id ?: quote.clientId
        }
        // Amounts are truncated by toLong, so 250.75 shows as K250.
        val paymentLabel =
            if (isFullyPaid) "Full payment of K${amountPaid.toLong()} received."
            else            "Payment of K${amountPaid.toLong()} received. Remaining balance: K${remaining.toLong()}."
        firebase.createQuote(
            Quote(
                title           = quote.title,
                clientId        = resolvedClientId,
                clientName      = quote.clientName,
                clientEmail     = quote.clientEmail,
                amount          = amountPaid,
                paidDate        = today,
                expires         = quote.expires,
                sourceQuoteId   = quote.id,
                paymentLabel    = paymentLabel,
                type            = "invoice",
                status          = QuoteStatus.PAID,
                paymentMethod   = quote.paymentMethod,
                lines           = quote.lines,
                serviceCategory = quote.serviceCategory,
                amountPaid      = amountPaid
            )
        )
        // This is written only when the email lookup supplied an id the quote lacked.
        if (resolvedClientId.isNotBlank() && quote.clientId.isBlank()) {
            firebase.updateQuoteClientId(quote.id, resolvedClientId)
        }
        val newStatus = if (isFullyPaid) QuoteStatus.PAID else QuoteStatus.ACCEPTED
        firebase.updateQuoteStatus(quote.id, newStatus)
    } catch (e: Throwable) { _opError.value = e.message }
}
