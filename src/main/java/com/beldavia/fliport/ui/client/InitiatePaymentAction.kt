/*
 * Click handler that starts a Lenco payment through ClientViewModel for the quote's id and its
 * full quoted amount.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.viewmodel.ClientViewModel

/** Initiates a Lenco payment via ClientViewModel. */
internal class InitiatePaymentAction(
    private val viewModel: ClientViewModel,
    private val quote: Quote
) : () -> Unit {
    override fun invoke() { viewModel.initiateLencoPayment(quote.id, quote.amount) }
}
