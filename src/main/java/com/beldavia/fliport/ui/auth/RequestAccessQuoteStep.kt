/*
 * Shows the second step of the access request wizard as one of three views: a lookup spinner while
 * fetching, the quotation or invoice with its lines, total and deposit, or a prompt to send a
 * request when no quote came back. The kwacha helper formats every amount with grouping and two
 * decimals, so 1250.0 becomes "K 1,250.00" under a locale that groups with commas. The payment and
 * upload steps use the same helper. An error line and the back button show under whichever view is
 * active.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange

/** Kwacha amounts as the wizard shows them, e.g. "K 1,250.00". */
internal fun kwacha(amount: Double): String = "K ${"%,.2f".format(amount)}"

/**
 * Step 2: the quotation found for the client's email, with its download, or, when there is none,
 * the choice to send an access request instead.
 */
@Composable
internal fun RequestAccessQuoteStep(
    email: String,
    quote: Quote?,
    deposit: Double,
    fetching: Boolean,
    error: String,
    onDownloadQuote: () -> Unit,
    onSubmit: () -> Unit,
    onSendRequest: () -> Unit,
    onBackToGate: () -> Unit,
) {
    SectionCard {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Fetching is tested first, so the spinner shows even while an earlier quote is still
            // set. The "none found" view is reached only when not fetching and quote is null.
            when {
                fetching -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    CircularProgressIndicator(color = orange, strokeWidth = 2.dp)
                    Text("Looking up the quotation for $email…", color = inkDim, fontSize = 13.sp)
                }
                quote != null -> {
                    // A type of exactly "invoice" retitles the card and the download button; any
                    // other type is shown as a quotation.
                    Text(if (quote.type == "invoice") "Your invoice" else "Your quotation", color = inkMute, fontSize = 12.sp)
                    Text(quote.title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    quote.lines.forEach { line ->
                        Row(Modifier.fillMaxWidth()) {
                            // The label takes the row's remaining width through weight(1f), which
                            // pushes each line total to the right edge, in line with the total
                            // below.
                            Text(line.label, color = inkDim, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            Text(kwacha(line.total), color = inkDim, fontSize = 13.sp)
                        }
                    }
                    Row(Modifier.fillMaxWidth()) {
                        Text("Total", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text(kwacha(quote.amount), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(
                        "Deposit to start: ${kwacha(deposit)}",
                        color = inkDim, fontSize = 13.sp,
                    )
                    // Both optional parts depend on blank checks: the expiry line and the download
                    // button appear only when their strings are non-blank.
                    if (quote.expires.isNotBlank()) Text("Valid until ${quote.expires}", color = inkMute, fontSize = 12.sp)
                    if (quote.pdfDriveFileId.isNotBlank()) {
                        OutlinedButton(onClick = onDownloadQuote) { QuoteDownloadButtonContent(quote.type == "invoice") }
                    }
                    OrangeButton("Continue to agreement", onSubmit, Modifier.fillMaxWidth())
                }
                else -> {
                    Text("No quotation found", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "We couldn't find a quotation for $email. Send a request and the studio will prepare one for you.",
                        color = inkDim, fontSize = 13.sp,
                    )
                    OrangeButton("Send request", onSendRequest, Modifier.fillMaxWidth())
                }
            }
            if (error.isNotBlank()) Text(error, color = com.beldavia.fliport.ui.theme.error, fontSize = 12.sp)
            TextButton(onClick = onBackToGate, modifier = Modifier.fillMaxWidth()) { Text("Back", color = inkMute) }
        }
    }
}
