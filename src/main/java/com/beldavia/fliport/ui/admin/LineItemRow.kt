/*
 * Shows one editable quote line and reports each change by handing a copied QuoteLine to onUpdate.
 * The caller must pass the updated line back, because the item field and the total read straight
 * from line. The three number fields keep local text that is seeded once from the first line they
 * see. The service chips overwrite the line's label, description, minutes and price, and refresh
 * the minutes and price text to match.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.QuoteLine
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.ui.auth.fieldColors
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.surfaceAlt

/**
 * One editable line of a quote: item, quantity, minutes and price per minute, with the catalogue's
 * services offered as a quick fill. Every edit hands a new line to onUpdate; a null onRemove hides
 * the remove button.
 */
@Composable
internal fun LineItemRow(
    line: QuoteLine,
    services: List<Service>,
    onUpdate: (QuoteLine) -> Unit,
    onRemove: (() -> Unit)?,
) {
    // The number fields keep their own text, so a field can be empty or half typed ("12.").
    var qtyText by remember { mutableStateOf(line.quantity.toString()) }
    var minsText by remember { mutableStateOf(line.durationMinutes.toString()) }
    // Zero or negative prices start as an empty field, and others are shown rounded with no
    // decimals, so 12.4 shows as "12" while line.price keeps 12.4.
    var priceText by remember { mutableStateOf(if (line.price > 0) "%.0f".format(line.price) else "") }
    val shape = RoundedCornerShape(12.dp)
    // The rounded background is drawn before the padding, so it covers the 12 dp inset around the
    // fields.
    Column(
        Modifier.fillMaxWidth().background(surfaceAlt, shape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This field has no local text, so a typed character appears only after the caller
            // recomposes this row with the line it received.
            OutlinedTextField(
                value = line.label, onValueChange = { onUpdate(line.copy(label = it)) },
                modifier = Modifier.weight(1f), label = { Text("Item") },
                singleLine = true, shape = shape, colors = fieldColors(),
            )
            // When onRemove is null the button is left out, and the item field fills the whole
            // row.
            if (onRemove != null) {
                IconButton(onClick = onRemove) { Icon(Icons.Default.Close, "Remove line", tint = inkMute) }
            }
        }
        if (services.isNotEmpty()) {
            // The chips scroll sideways, so any number of services fits in one row.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip click sets minsText and priceText so the fields show the new values, but
                // qtyText and the quantity stay as they were.
                services.forEach { svc ->
                    AssistChip(
                        onClick = {
                            minsText = svc.durationMinutes.toString()
                            priceText = "%.0f".format(svc.priceFrom)
                            onUpdate(
                                line.copy(
                                    label = svc.title, description = svc.description,
                                    durationMinutes = svc.durationMinutes, price = svc.priceFrom,
                                )
                            )
                        },
                        label = { Text(svc.title, fontSize = 11.sp) },
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Non-digits are stripped, so pasting "1a2" gives "12". An empty field, or a number
            // too large for Int, sends quantity 0 while the text stays.
            OutlinedTextField(
                value = qtyText,
                onValueChange = { v ->
                    qtyText = v.filter { it.isDigit() }
                    onUpdate(line.copy(quantity = qtyText.toIntOrNull() ?: 0))
                },
                modifier = Modifier.weight(1f), label = { Text("Qty") }, singleLine = true, shape = shape,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = fieldColors(),
            )
            // Uses the same digit filter as quantity, so a cleared field sends durationMinutes 0.
            OutlinedTextField(
                value = minsText,
                onValueChange = { v ->
                    minsText = v.filter { it.isDigit() }
                    onUpdate(line.copy(durationMinutes = minsText.toIntOrNull() ?: 0))
                },
                modifier = Modifier.weight(1f), label = { Text("Minutes") }, singleLine = true, shape = shape,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = fieldColors(),
            )
            // Digits and dots are kept. "12." parses to 12.0, while "1.2.3" fails to parse and
            // sends 0.0 while the text stays on screen.
            OutlinedTextField(
                value = priceText,
                onValueChange = { v ->
                    priceText = v.filter { it.isDigit() || it == '.' }
                    onUpdate(line.copy(price = priceText.toDoubleOrNull() ?: 0.0))
                },
                modifier = Modifier.weight(1.3f), label = { Text("Price / min") }, singleLine = true, shape = shape,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), colors = fieldColors(),
            )
        }
        // The total comes from line and is shown with grouping and no decimals, so 12500.0 reads
        // "K 12,500" with the default locale's separator.
        Text("K ${"%,.0f".format(line.total)}", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
