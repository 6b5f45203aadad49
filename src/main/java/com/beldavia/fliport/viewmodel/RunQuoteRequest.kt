/*
 * Builds and submits a client's quote request, priced per minute from the service's starting
 * price. On success it calls onDone. Any failure is caught, and its message goes to the shared
 * operation error state.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.QuoteRequest
import com.beldavia.fliport.model.Service
import com.google.firebase.Timestamp

suspend fun ClientViewModel.runQuoteRequest(
    durationMinutes: Int,
    service: Service,
    user: AppUser,
    notes: String,
    onDone: () -> Unit,
) {
            // A requested duration of zero or less falls back to the service default, floored at
            // 1. For example, 0 with a default of 0 gives 1 minute.
            val effectiveMins = if (durationMinutes > 0) durationMinutes else service.durationMinutes.coerceAtLeast(1)
            val cost = service.priceFrom * effectiveMins
            runCatching {
                firebase.submitQuoteRequest(QuoteRequest(
                    clientId = user.id,
                    clientName = user.name,
                    clientEmail = user.email,
                    serviceId   = service.id,
                    serviceTitle = service.title,
                    notes = notes,
                    createdAt   = Timestamp.now(),
                    durationMinutes = effectiveMins,
                    amount        = cost,
                ))
            }.onSuccess { onDone() }
                .onFailure { _opError.value = it.message }
}
