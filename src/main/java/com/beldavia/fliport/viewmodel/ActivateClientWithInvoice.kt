/*
 * Activates a client by writing one invoice quote and then updating that client's payment and
 * activation record. The balance, status and invoice notes are all worked out from the amounts
 * before the invoice is built. Both writes run inside runCatching, so a failure in either is put
 * into _opError rather than thrown.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteLine
import com.beldavia.fliport.model.QuoteStatus
import com.google.firebase.Timestamp

suspend fun AdminViewModel.activateClientWithInvoice(
    totalAmount: Double,
    amountPaid: Double,
    client: AppUser,
    notes: String,
    paymentMethod: String,
    deliveryDate: String
) = runCatching {
    // Overpayment is clamped, so a total of 500 with 600 paid gives a balance of 0 instead of
    // -100, which also makes the invoice PAID.
    val balance   = (totalAmount - amountPaid).coerceAtLeast(0.0)
    val today     = java.text.SimpleDateFormat("MMM dd, yyyy", java.util.Locale.getDefault()).format(java.util.Date())
    // Any balance left over keeps the invoice ACCEPTED instead of PAID.
    val status    = if (balance <= 0.0) QuoteStatus.PAID else QuoteStatus.ACCEPTED
    // Each optional part is added only when it has a value, and the admin notes come after a blank
    // line.
    val invNotes  = buildString {
        append("Amount paid: ${formatCurrency(amountPaid)}")
        if (balance > 0) append("\nBalance remaining: ${formatCurrency(balance)}")
        if (deliveryDate.isNotBlank()) append("\nEstimated delivery: $deliveryDate")
        if (notes.isNotBlank()) append("\n\n$notes")
    }
    val invoice = Quote(
        title         = "Activation Invoice",
        clientId      = client.id,
        clientName    = client.name,
        status        = status,
        amount        = totalAmount,
        issued        = today,
        expires       = "",
        notes         = invNotes,
        paymentMethod = paymentMethod,
        createdAt     = Timestamp.now(),
        lines         = listOf(
            QuoteLine(
                label       = "Project Fee",
                description = notes.ifBlank { "Full project service fee" },
                quantity    = 1,
                price       = totalAmount
            )
        )
    )
    // The invoice is written first, so if createQuote throws, the client is never activated.
    firebase.createQuote(invoice)
    firebase.updateClientPaymentAndActivate(client.id, amountPaid, balance, deliveryDate)
}.onFailure { _opError.value = it.message }
