/*
 * Receives the generated PDF, or null on failure, and saves it to Downloads under a name built
 * from the quote title.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.widget.Toast
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.ui.admin.saveInvoicePdfToDownloads
import java.io.File

/** Called when invoice PDF is ready — saves to Downloads. */
internal class SaveInvoiceCallback(
    private val ctx: Context,
    private val quote: Quote
) : (File?) -> Unit {
    override fun invoke(file: File?) {
        // Only spaces are replaced: the title "Wedding Shoot 2" gives Invoice_Wedding_Shoot_2.pdf.
        if (file != null) saveInvoicePdfToDownloads(ctx, file, "Invoice_${quote.title.replace(" ", "_")}.pdf")
        else Toast.makeText(ctx, "Failed to generate PDF", Toast.LENGTH_SHORT).show()
    }
}
