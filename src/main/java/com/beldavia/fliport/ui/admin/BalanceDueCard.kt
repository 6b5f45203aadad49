package com.beldavia.fliport.ui.admin

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.ui.theme.warning
import java.io.File

/**
 * What is still owed on a quote that has been paid in part: the amount, its balance invoice, and
 * the button that records the next payment.
 */
@Composable
internal fun BalanceDueCard(
    balanceDue: Double,
    sourceQuote: Quote,
    context: Context,
    studioName: String,
    onAddPayment: (Double) -> Unit,
    onViewPdf: (File?) -> Unit,
) {
    var showPayment by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().background(warning.copy(alpha = 0.08f)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Balance Due", color = inkDim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text("K ${"%,.0f".format(balanceDue)}", color = warning, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Text("of K ${"%,.0f".format(sourceQuote.amount)} quoted", color = inkMute, fontSize = 11.sp)
            }
            IconButton(onClick = {
                viewQuotePdf(context, sourceQuote, studioName, onViewPdf, amountRemaining = balanceDue)
            }) { QuoteAdminDownloadIcon(isInvoice = true)() }
        }
        TextButton(onClick = { showPayment = true }) {
            Text("Record Payment", color = orange, fontWeight = FontWeight.Bold)
        }
    }
    if (showPayment) {
        RecordPaymentDialog(remaining = balanceDue, onConfirm = onAddPayment, onDismiss = { showPayment = false })
    }
}

/**
 * Asks for the amount a client paid against [remaining]. A payment over the remaining amount is
 * refused; a part payment says that an invoice for it will be made.
 */
@Composable
internal fun RecordPaymentDialog(remaining: Double, onConfirm: (Double) -> Unit, onDismiss: () -> Unit) {
    var amountText by remember { mutableStateOf("") }
    val parsed = amountText.toDoubleOrNull() ?: 0.0
    val exceeds = parsed > remaining + 0.01
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Record Payment") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Remaining: K ${"%,.0f".format(remaining)}", color = inkDim, fontSize = 13.sp)
                FlipportTextField(
                    value = amountText,
                    onValueChange = { v -> amountText = v.filter { it.isDigit() || it == '.' } },
                    label = "Amount paid (K)",
                )
                BalanceDueSummary(
                    isFullPayment = parsed > 0 && parsed >= remaining - 0.01 && !exceeds,
                    parsedAmount = parsed,
                    exceedsRemaining = exceeds,
                    afterPay = (remaining - parsed).coerceAtLeast(0.0),
                ).Content()
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(parsed); onDismiss() },
                enabled = parsed > 0 && !exceeds,
            ) { Text("Record", color = orange, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = inkMute) } },
        containerColor = surface,
    )
}
