/*
 * Renders the outstanding-balance card from the first quote in the list and the running totals
 * supplied by the caller. Two remembered handlers each derive a balance copy of that quote and
 * generate its PDF. One saves the file to Downloads and the other puts it into the shared viewer
 * state. Both handlers are rebuilt only when the source quote, the totals, the context or the
 * settings holder change.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.ui.admin.generateInvoicePdf
import com.beldavia.fliport.ui.admin.saveInvoicePdfToDownloads
import java.io.File

// ── Next Invoice card for the outstanding balance of the first quote ──
internal class NextInvoiceItem(
    private val quotations: List<Quote>,
    private val liveAmountRemaining: Double,
    private val totalQuoted: Double,
    private val liveAmountPaid: Double,
    private val ctx: Context,
    private val adminSettings: State<AdminSettings>,
    private val pdfViewerTitle: MutableState<String>,
    private val pdfViewerFile: MutableState<File?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Only the first quote serves as the template. With an empty list this is null, both
        // handlers do nothing, and the card still shows the totals it was given.
        val sourceQuote = quotations.firstOrNull()
        Box(
            modifier         = Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 10.dp),
            contentAlignment = Alignment.TopStart    // ← top‑start aligned
        ) {
            // Generate an invoice for the outstanding balance and save it to Downloads
            val onDownload: () -> Unit = remember(sourceQuote, totalQuoted, liveAmountPaid, ctx, adminSettings) {
                {
                    // The saved file name uses the original client name as given, without the
                    // Balance suffix and with spaces left in place.
                    sourceQuote?.let { sq ->
                        // Create a temporary quote object for the final balance
                        val balanceQuote = sq.copy(
                            amount = totalQuoted,
                            amountPaid = liveAmountPaid,
                            clientName = sq.clientName + " — Balance"
                        )
                        // The copy carries the overall quoted total and the live paid amount, and
                        // its client name gains a Balance suffix. For example, totalQuoted 5000
                        // and liveAmountPaid 2000 give amount 5000 and amountPaid 2000.
                        // showBalance is passed as true.
                        generateInvoicePdf(
                            ctx, balanceQuote,
                            adminSettings.value.studioName,
                            showBalance = true
                        ) { file ->
                            if (file != null) saveInvoicePdfToDownloads(ctx, file, "Invoice_Balance_${sq.clientName}.pdf")
                            else Toast.makeText(ctx, "Failed to generate PDF", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            // Builds the same balance copy as onDownload but also passes isNextInvoice = false,
            // and on success sends the file to the viewer state instead of Downloads.
            val onView: () -> Unit = remember(sourceQuote, totalQuoted, liveAmountPaid, ctx, adminSettings) {
                {
                    sourceQuote?.let { sq ->
                        val balanceQuote = sq.copy(
                            amount = totalQuoted,
                            amountPaid = liveAmountPaid,
                            clientName = sq.clientName + " — Balance"
                        )
                        generateInvoicePdf(
                            ctx, balanceQuote,
                            adminSettings.value.studioName,
                            showBalance = true,
                            isNextInvoice = false
                        ) { file ->
                            if (file != null) {
                                // The title is written before the file, so anything watching the
                                // file state sees a matching title when the file changes.
                                pdfViewerTitle.value = "Invoice — Balance"
                                pdfViewerFile.value = file
                            } else {
                                Toast.makeText(ctx, "Failed to generate PDF", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }

            // The card gets the remaining amount directly. liveAmountRemaining is not a remember
            // key because neither handler reads it.
            NextInvoiceCard(
                amountRemaining      = liveAmountRemaining,
                totalQuoted          = totalQuoted,
                amountPaid           = liveAmountPaid,
                onDownloadNextInvoice = onDownload,
                onViewNextInvoice = onView
            )
        }
    }
}
