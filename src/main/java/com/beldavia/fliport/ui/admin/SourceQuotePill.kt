/*
 * Shows a quote as a compact row instead of a full card. It reuses quoteStatusTone, viewQuotePdf
 * and the confirm-before-delete pattern of QuoteAdminCard. It offers only viewing the PDF and
 * deletion, with no status choice, edit or payment. One remembered flag controls the confirmation
 * dialog, and onDelete runs only from that dialog's confirm button.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.surface
import java.io.File

/**
 * The source quote at the head of a folder that already has invoices: a one-line summary with its
 * PDF and delete, since its payments go through the balance card below.
 */
@Composable
internal fun SourceQuotePill(
    quote: Quote,
    studioName: String,
    context: Context,
    onViewPdf: (File?) -> Unit,
    onDelete: () -> Unit,
    studioAddress: String,
    studioEmail: String,
    studioEmailSecondary: String,
) {
    // Remembered per pill. It stays false until the delete icon is tapped and returns to false on
    // dismiss or Cancel.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // The orange container colour at half opacity sets the pill apart from the full quote cards
    // around it.
    Row(
        Modifier.fillMaxWidth().background(orangeContainer.copy(alpha = 0.5f)).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(quote.title.ifBlank { "Untitled" }, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Always labelled Quote and shows only the total; lines, amount paid and dates are
            // left out.
            Text("Quote · K ${"%,.0f".format(quote.amount)}", color = inkMute, fontSize = 11.sp)
        }
        StatusChip(quote.status.name.lowercase().replaceFirstChar { it.uppercase() }, quoteStatusTone(quote.status))
        // isInvoice is fixed to false, so the quote download icon is used here no matter what
        // isInvoiceDocument would say of this quote.
        IconButton(onClick = {
            viewQuotePdf(context, quote, studioName, onViewPdf, studioAddress, studioEmail, studioEmailSecondary)
        }) { QuoteAdminDownloadIcon(isInvoice = false)() }
        // Deletion here is an icon rather than a text button, so it carries its own content
        // description for screen readers.
        IconButton(onClick = { showDeleteConfirm.value = true }) {
            Icon(Icons.Default.Delete, "Delete quote", Modifier.size(20.dp), tint = inkMute)
        }
    }
    if (showDeleteConfirm.value) {
        // Same dialog as in QuoteAdminCard, but with a fixed quote title and a message about the
        // invoices.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { Text("Delete quote?") },
            text = { Text("\"${quote.title}\" will be removed; its invoices stay.") },
            confirmButton = { QuoteAdminDeleteButton(onDelete, showDeleteConfirm)() },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }) { Text("Cancel", color = inkMute) } },
            containerColor = surface,
        )
    }
}
