/*
 * Draws one client's quotes as a single list item, grouping each invoice under the quote it was
 * made from. invoke splits clientQuotes into invoices and sources using isInvoiceDocument, and
 * links them by matching an invoice's sourceQuoteId to a source id. It then draws three sections
 * in a fixed order: sources that have invoices, then sources without any, then invoices with no
 * matching source. Every card's callbacks write a status message into snackMsg and hand the real
 * work to AdminViewModel. The edit callback writes the chosen quote into editingQuote for the
 * caller to act on.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.viewmodel.AdminViewModel
import java.io.File

/**
 * Holds the data and shared state for one client. invoke must run in a composition, such as inside
 * a lazy list item.
 */
class AdminQuotesItemContent(
    private val clientQuotes: List<Quote>,
    private val context: Context,
    private val viewModel: AdminViewModel,
    private val settings: State<AdminSettings>,
    private val snackMsg: MutableState<String>,
    private val editingQuote: MutableState<Quote?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Sorting newest first here also orders each invoice list in invoicesBySource, because
        // groupBy keeps the order it meets items in.
        val allInvoices: List<Quote> = clientQuotes
            .filter { isInvoiceDocument(it) }
            .sortedByDescending { it.createdAt }
        // Any quote that isInvoiceDocument does not flag counts as a source, so every quote falls
        // into exactly one of allInvoices or allSources.
        val allSources: List<Quote> = clientQuotes
            .filter { !isInvoiceDocument(it) }
            .sortedByDescending { it.createdAt }

        // Build invoice lookup map: sourceQuoteId → list of invoices
        val invoicesBySource = allInvoices
            .filter { it.sourceQuoteId.isNotBlank() }
            .groupBy { it.sourceQuoteId }

        // Split sources into two buckets:
        //   sourcesWithInvoices → rendered as pills (pending summary + invoice + balance due)
        //   standalonePending → rendered as independent pending cards
        val sourcesWithInvoices = allSources.filter { invoicesBySource.containsKey(it.id) }
        // A set of ids makes the membership tests below constant time instead of a scan of the
        // list.
        val pendingWithInvoiceIds = sourcesWithInvoices.map { it.id }.toSet()
        // Together with sourcesWithInvoices, this puts every source into exactly one of the two
        // buckets.
        val standalonePending = allSources.filter { it.id !in pendingWithInvoiceIds }

        // Orphan invoices: no match in invoicesBySource (e.g. sourceQuoteId blank or no pending summary)
        val linkedInvoiceIds = invoicesBySource.filterKeys { it in pendingWithInvoiceIds }.values.flatten().map { it.id }.toSet()
        // An invoice is an orphan if its sourceQuoteId is blank or names an id that is not one of
        // this client's sources. For example, an invoice pointing at "q9" with no source "q9" in
        // clientQuotes is drawn in the last section rather than dropped.
        val orphanInvoices = allInvoices.filter { it.id !in linkedInvoiceIds }

        // Only the bottom corners are rounded (14dp); the top corners stay square.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 14.dp, bottomEnd = 14.dp))
                .background(pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Pills: pending summary + invoice(s) + balance due ──
            sourcesWithInvoices.forEach { sourceQuote ->
                val linkedInvoices = invoicesBySource[sourceQuote.id].orEmpty()
                // Sums amountPaid over every invoice linked to this source. The source's own
                // amountPaid is not included.
                val totalPaid = linkedInvoices.sumOf { it.amountPaid }
                // Example: a source of 500 with invoices that paid 200 and 350 gives -50, which is
                // clamped to 0, so no balance card is drawn.
                val balanceDue = (sourceQuote.amount - totalPaid).coerceAtLeast(0.0)

                // 1. Pending summary
                FolderDivider()
                // The pill only offers view and delete; there are no status, payment or edit
                // actions on it.
                SourceQuotePill(
                    quote = sourceQuote,
                    studioName = settings.value.studioName,
                    context = context,
                    onViewPdf = remember(viewModel, sourceQuote) {
                        { file: File? ->
                            snackMsg.value = if (file != null) "\u2705 PDF opened" else "\u274c PDF failed"
                            // A PDF is only saved to Drive when a file came back. A null file just
                            // sets the failure message.
                            if (file != null) viewModel.saveQuotePdfToDrive(sourceQuote.id, sourceQuote.clientName, file)
                        }
                    },
                    onDelete = remember(viewModel, sourceQuote) {
                        { viewModel.deleteQuote(sourceQuote.id); snackMsg.value = "\uD83D\uDDD1 Deleted" }
                    },
                    settings.value.studioAddress,
                    settings.value.studioEmail,
                    settings.value.studioEmailSecondary,
                )

                // 2. Invoice(s) — no payments or edits on the card itself
                linkedInvoices.forEach { invoice ->
                    FolderDivider()
                    // onAddPayment and onEdit are null, so payments for this source can only be
                    // added through BalanceDueCard below.
                    QuoteAdminCard(
                        quote = invoice,
                        studioName = settings.value.studioName,
                        onStatusChange = remember(viewModel, invoice) {
                            { status: QuoteStatus -> viewModel.updateQuoteStatus(invoice.id, status) }
                        },
                        onViewPdf = remember(viewModel, invoice) {
                            { file: File? ->
                                snackMsg.value = if (file != null) "✅ PDF opened" else "❌ PDF failed"
                                // The Drive save is keyed by the invoice's own id, not by the
                                // source id.
                                if (file != null) viewModel.saveQuotePdfToDrive(invoice.id, invoice.clientName, file)
                            }
                        },
                        context,
                        onAddPayment = null,
                        remember(viewModel, invoice) {
                            { viewModel.deleteQuote(invoice.id); snackMsg.value = "🗑 Deleted" }
                        },
                        onEdit = null,
                        isClientView = false,
                        settings.value.studioAddress,
                        settings.value.studioEmail,
                        settings.value.studioEmailSecondary,
                    )
                }

                // 3. Balance due — only if not fully paid (partial payments accepted)
                if (balanceDue > 0.01) {
                    // The 0.01 threshold hides leftovers from floating-point rounding. For
                    // example, a balance of 0.004 draws no card.
                    FolderDivider()
                    // The payment lambda is remembered with totalPaid as a key, so it is rebuilt
                    // whenever payments change; otherwise markQuotePaid would keep getting an
                    // out-of-date total. The view lambda here has no keys and only sets the
                    // message; it saves nothing to Drive.
                    BalanceDueCard(
                        balanceDue = balanceDue,
                        sourceQuote = sourceQuote,
                        context = context,
                        studioName = settings.value.studioName,
                        onAddPayment = remember(viewModel, sourceQuote, totalPaid) {
                            { amt: Double ->
                                viewModel.markQuotePaid(sourceQuote, amt, totalPaid)
                                // The success message is set right after the call, without
                                // checking any result from markQuotePaid.
                                snackMsg.value = "✅ Payment recorded"
                            }
                        },
                        onViewPdf = remember {
                            { file: File? -> snackMsg.value = if (file != null) "✅ PDF opened" else "❌ PDF failed" }
                        },
                    )
                }
            }

            // Pending quotes with no invoice yet — independent cards.
            standalonePending.forEach { quote ->
                FolderDivider()
                // A source with no invoice gets the full set of controls. Payments go to
                // markQuotePaid without a previous total, and edit puts this quote into
                // editingQuote.
                QuoteAdminCard(
                    quote = quote,
                    studioName = settings.value.studioName,
                    onStatusChange = remember(viewModel, quote) {
                        { status: QuoteStatus -> viewModel.updateQuoteStatus(quote.id, status) }
                    },
                    onViewPdf = remember(viewModel, quote) {
                        { file: File? ->
                            snackMsg.value = if (file != null) "✅ PDF opened" else "❌ PDF failed"
                            // The callback keys include the quote, so a changed quote object gets
                            // fresh lambdas that use its current id and clientName.
                            if (file != null) viewModel.saveQuotePdfToDrive(quote.id, quote.clientName, file)
                        }
                    },
                    context,
                    onAddPayment = remember(viewModel, quote) {
                        { amt: Double -> viewModel.markQuotePaid(quote, amt); snackMsg.value = "✅ Payment recorded" }
                    },
                    remember(viewModel, quote) {
                        { viewModel.deleteQuote(quote.id); snackMsg.value = "🗑 Deleted" }
                    },
                    onEdit = remember(quote) { { editingQuote.value = quote } },
                    isClientView = false,
                    settings.value.studioAddress,
                    settings.value.studioEmail,
                    settings.value.studioEmailSecondary,
                )
            }

            // Orphan invoices (no source pill) — shouldn't normally show up, but never drop them silently
            orphanInvoices.forEach { invoice ->
                FolderDivider()
                // Orphans are drawn last, with the same controls as linked invoices: status, view
                // and delete, but no payment or edit.
                QuoteAdminCard(
                    quote = invoice,
                    studioName = settings.value.studioName,
                    onStatusChange = remember(viewModel, invoice) {
                        { status: QuoteStatus -> viewModel.updateQuoteStatus(invoice.id, status) }
                    },
                    onViewPdf = remember(viewModel, invoice) {
                        { file: File? ->
                            snackMsg.value = if (file != null) "✅ PDF opened" else "❌ PDF failed"
                            // This works the same way as the linked-invoice callback: the save
                            // uses the orphan's own id and only happens for a non-null file.
                            if (file != null) viewModel.saveQuotePdfToDrive(invoice.id, invoice.clientName, file)
                        }
                    },
                    context,
                    onAddPayment = null,
                    remember(viewModel, invoice) {
                        { viewModel.deleteQuote(invoice.id); snackMsg.value = "🗑 Deleted" }
                    },
                    onEdit = null,
                    isClientView = false,
                    settings.value.studioAddress,
                    settings.value.studioEmail,
                    settings.value.studioEmailSecondary,
                )
            }
        }
    }
}
