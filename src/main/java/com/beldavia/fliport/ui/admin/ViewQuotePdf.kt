package com.beldavia.fliport.ui.admin

import android.content.Context
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.util.FileDownloader
import java.io.File

/**
 * Builds the PDF of a quote or invoice, opens it, and hands the file (null when it failed) to
 * onViewPdf.
 */
internal fun viewQuotePdf(
    context: Context,
    quote: Quote,
    studioName: String,
    onViewPdf: (File?) -> Unit,
    studioAddress: String = "",
    studioEmail: String = "",
    studioEmailSecondary: String = "",
    amountRemaining: Double? = null,
) {
    val onReady: (File?) -> Unit = { file ->
        if (file != null) FileDownloader.openFile(context, file, "pdf")
        onViewPdf(file)
    }
    if (amountRemaining == null) {
        generateInvoicePdf(
            ctx = context,
            quote = quote,
            studioName = studioName,
            studioAddress = studioAddress,
            studioEmail = studioEmail,
            studioEmailSecondary = studioEmailSecondary,
            onReady = onReady,
        )
    } else {
        // The balance invoice: what is still owed on the quote.
        generateInvoicePdf(
            ctx = context,
            quote = quote,
            studioName = studioName,
            showBalance = true,
            amountRemaining = amountRemaining,
            onReady = onReady,
        )
    }
}
