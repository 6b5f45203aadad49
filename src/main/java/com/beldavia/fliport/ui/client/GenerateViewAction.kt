/*
 * Click handler that builds an invoice PDF for one quote and routes the file to PdfViewCallback,
 * which fills the two viewer state holders shared with the caller.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.ui.admin.generateInvoicePdf
import java.io.File

/** Generates an invoice PDF and opens the in-app PDF viewer. */
internal class GenerateViewAction(
    private val ctx: Context,
    private val quote: Quote,
    private val liveAmountRemaining: Double,
    private val adminSettings: State<AdminSettings>,
    private val pdfViewerTitle: MutableState<String>,
    private val pdfViewerFile: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        // The studio name is read from settings at click time, isNextInvoice is passed as false,
        // and the remaining amount is the value captured when this action was created.
        generateInvoicePdf(
            ctx          = ctx,
            quote        = quote,
            studioName   = adminSettings.value.studioName,
            isNextInvoice = false,
            amountRemaining = liveAmountRemaining,
            onReady      = PdfViewCallback(quote, ctx, pdfViewerTitle, pdfViewerFile)
        )
    }
}
