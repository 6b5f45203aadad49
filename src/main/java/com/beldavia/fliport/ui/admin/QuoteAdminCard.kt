/*
 * Draws one quote or invoice as a card and hands each action back to the caller's callbacks. Its
 * only own state is two flags: whether the payment dialog and the delete confirmation are open.
 * The header, line items and total come straight from the Quote. Whether it reads as an invoice is
 * decided once by isInvoiceDocument and reused for the header, the download icon and the delete
 * title. Status changes, edits, payments and deletion are passed out rather than applied here.
 * quoteStatusTone also supplies the chip colour for SourceQuotePill.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.surface
import java.io.File

/** The chip tone of each quote status. */
internal fun quoteStatusTone(status: QuoteStatus): ChipTone = when (status) {
    // The when is exhaustive over the enum, so adding a QuoteStatus entry stops compilation until
    // it gets a tone here.
    QuoteStatus.AWAITING -> ChipTone.WARNING
    QuoteStatus.ACCEPTED -> ChipTone.ACCENT
    QuoteStatus.DECLINED -> ChipTone.ERROR
    QuoteStatus.PAID -> ChipTone.SUCCESS
}

/**
 * One quote or invoice in a client's folder: its lines and total, its PDF, and the actions the
 * caller allows. A null onAddPayment or onEdit leaves that action out; isClientView hides the status
 * choice.
 */
@Composable
internal fun QuoteAdminCard(
    quote: Quote,
    studioName: String,
    onStatusChange: (QuoteStatus) -> Unit,
    onViewPdf: (File?) -> Unit,
    context: Context,
    onAddPayment: ((Double) -> Unit)?,
    onDelete: () -> Unit,
    onEdit: (() -> Unit)?,
    isClientView: Boolean,
    studioAddress: String,
    studioEmail: String,
    studioEmailSecondary: String,
) {
    // Computed once per recomposition and shared by the header label, the download icon and the
    // delete dialog title, so all three agree.
    val isInvoice = isInvoiceDocument(quote)
    // Both flags are remembered per card, so they survive recomposition but go back to closed once
    // the card leaves the composition.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showPayment = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().background(surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Only the last six characters of the id are shown; an id of six or fewer
                // characters appears whole.
                Text(
                    (if (isInvoice) "INVOICE" else "QUOTE") + " #" + quote.id.takeLast(6),
                    color = inkMute, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                )
                Text(quote.title.ifBlank { "Untitled" }, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The paid date wins over the issue date when set. Blank parts are dropped before
                // joining, so a quote with no client name shows just the date with no leading
                // separator.
                Text(
                    listOf(quote.clientName, quote.paidDate.ifBlank { quote.issued }).filter { it.isNotBlank() }.joinToString(" · "),
                    color = inkMute, fontSize = 11.sp,
                )
            }
            // The enum name is put in sentence case, e.g. AWAITING becomes "Awaiting"; the same
            // conversion labels the status chips below.
            StatusChip(quote.status.name.lowercase().replaceFirstChar { it.uppercase() }, quoteStatusTone(quote.status))
        }
        // Lines with blank labels are hidden, but the total below is quote.amount as stored, not a
        // sum of the visible lines.
        quote.lines.filter { it.label.isNotBlank() }.forEach { line ->
            Row(Modifier.fillMaxWidth()) {
                Text("${line.label} ×${line.quantity}", modifier = Modifier.weight(1f), color = inkDim, fontSize = 12.sp)
                // The %,.0f format rounds to whole kwacha with grouping, e.g. 12500.6 becomes
                // "12,501" where the locale groups with commas.
                Text("K ${"%,.0f".format(line.total)}", color = ink, fontSize = 12.sp)
            }
        }
        Row(Modifier.fillMaxWidth()) {
            Text("Total", modifier = Modifier.weight(1f), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("K ${"%,.0f".format(quote.amount)}", color = orange, fontSize = 15.sp, fontWeight = FontWeight.Black)
        }
        if (quote.paymentLabel.isNotBlank()) Text(quote.paymentLabel, color = inkDim, fontSize = 11.sp)

        // Clients see the status only through the chip in the header.
        if (!isClientView) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per status, in enum order. Tapping the chip that is already selected
                // does nothing, so onStatusChange fires only for a real change.
                QuoteStatus.entries.forEach { status ->
                    FilterChip(
                        selected = quote.status == status,
                        onClick = { if (quote.status != status) onStatusChange(status) },
                        label = { Text(status.name.lowercase().replaceFirstChar { it.uppercase() }, fontSize = 11.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = orange,
                            selectedLabelColor = Color.Black,
                        ),
                    )
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // viewQuotePdf gets the quote, the studio details and onViewPdf to pass along; the
            // download icon follows the invoice or quote choice made above.
            IconButton(onClick = {
                viewQuotePdf(context, quote, studioName, onViewPdf, studioAddress, studioEmail, studioEmailSecondary)
            }) { QuoteAdminDownloadIcon(isInvoice)() }
            // Edit and Record Payment appear only when their callbacks are given, while Delete is
            // always offered.
            if (onEdit != null) TextButton(onClick = onEdit) { Text("Edit", color = inkDim) }
            if (onAddPayment != null) {
                TextButton(onClick = { showPayment.value = true }) {
                    Text("Record Payment", color = orange, fontWeight = FontWeight.Bold)
                }
            }
            TextButton(onClick = { showDeleteConfirm.value = true }) { Text("Delete", color = error) }
        }
    }

    // The dialog needs both the flag and a callback, so it stays hidden if onAddPayment becomes
    // null while the flag is set. Remaining is clamped at zero: an amount of 5000 with 6000 paid
    // gives 0, not -1000.
    if (showPayment.value && onAddPayment != null) {
        RecordPaymentDialog(
            remaining = (quote.amount - quote.amountPaid).coerceAtLeast(0.0),
            onConfirm = onAddPayment,
            onDismiss = { showPayment.value = false },
        )
    }
    // onDelete is reached only through this dialog's confirm button, never directly from the
    // Delete button.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { Text(if (isInvoice) "Delete invoice?" else "Delete quote?") },
            text = { Text("\"${quote.title}\" will be removed for good.") },
            confirmButton = { QuoteAdminDeleteButton(onDelete, showDeleteConfirm)() },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }) { Text("Cancel", color = inkMute) } },
            containerColor = surface,
        )
    }
}
