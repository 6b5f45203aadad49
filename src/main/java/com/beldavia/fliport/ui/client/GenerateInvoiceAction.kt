/*
 * Click handler that builds an invoice PDF for one quote and passes the file to
 * SaveInvoiceCallback for saving. The remaining amount is fixed when the action is constructed,
 * while the studio name is read from the settings state on each click.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import androidx.compose.runtime.State
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.ui.admin.generateInvoicePdf

/** Generates an invoice PDF and saves it to Downloads. */
internal class GenerateInvoiceAction(
    private val ctx: Context,
    private val quote: Quote,
    private val liveAmountRemaining: Double,
    private val adminSettings: State<AdminSettings>
) : () -> Unit {
    override fun invoke() {
        generateInvoicePdf(
            ctx          = ctx,
            quote        = quote,
            studioName   = adminSettings.value.studioName,
            amountRemaining = liveAmountRemaining,
            onReady      = SaveInvoiceCallback(ctx, quote)
        )
    }
}
