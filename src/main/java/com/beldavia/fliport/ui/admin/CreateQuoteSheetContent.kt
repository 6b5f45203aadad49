/*
 * Renders the body of a bottom sheet that creates a new quote or edits an existing one, from a
 * drag handle and header through a scrolling form to a fixed footer. Every input is a MutableState
 * that the caller owns, so edits here write straight back to the caller, which also supplies the
 * running total and the canCreate flag. The list of line items is updated by copying it and
 * writing the new list back. Pressing the main button turns the current state into a Quote,
 * detecting a service category along the way, and passes it to onCreate.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteLine
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.surfaceAlt
import com.beldavia.fliport.ui.auth.fieldColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * isEditing and existingQuote go together, because the edit branch of the save action dereferences
 * existingQuote with !!. total is shown as given and never recomputed here, and title comes from
 * the caller rather than from a field in this form.
 */
@Composable
internal fun CreateQuoteSheetContent(
    isEditing: Boolean,
    total: Double,
    clientName: MutableState<String>,
    clientEmail: MutableState<String>,
    expires: MutableState<String>,
    estimatedDaysText: MutableState<String>,
    lines: MutableState<List<QuoteLine>>,
    services: List<Service>,
    depositPercent: MutableState<Int>,
    paymentMethod: MutableState<String>,
    onDismiss: () -> Unit,
    existingQuote: Quote?,
    title: String,
    onCreate: (Quote) -> Unit,
    canCreate: Boolean,
) {
    // The outer column stacks the handle, header, scrolling form and footer, so only the middle
    // section scrolls.
    Column(Modifier) {
        // ── Handle ────────────────────────────────────────────────────────────
        Box(Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) {
            // A 40 by 4 dp rounded bar drawn in the border color acts as the visual grab handle
            // for the sheet.
            Box(Modifier.width(40.dp).height(4.dp).background(border, RoundedCornerShape(2.dp)))
        }
        // This small gap separates the handle from the header row below it.
        Spacer(Modifier.height(4.dp))

        // ── Header: title + running total ──────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The heading depends only on isEditing, not on whether existingQuote is present.
            Text(
                if (isEditing) "Edit Quote" else "New Quote",
                color = ink, fontSize = 20.sp, fontWeight = FontWeight.Black,
            )
            // The running total stays hidden until it is positive, so an empty or zero quote shows
            // just the title.
            if (total > 0) {
                // The "%,.0f" format rounds to whole units and groups thousands using the default
                // locale, so 12500.6 shows as "K 12,501" in an English locale.
                Text(
                    "K ${"%,.0f".format(total)}",
                    color = orange, fontSize = 18.sp, fontWeight = FontWeight.Black,
                )
            }
        }
        // This divider separates the fixed header from the scrolling form.
        HorizontalDivider(color = border)

        // ── Scrollable form ────────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Client info
            OutlinedTextField(
                value = clientName.value, onValueChange = { clientName.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Client Name") },
                singleLine = true, shape = RoundedCornerShape(12.dp),
                colors = fieldColors(),
            )
            // The email field only sets the keyboard type and does not check the format. Whether
            // the email is blank also decides whether the deposit selector and the minimum-deposit
            // row appear further down.
            OutlinedTextField(
                value = clientEmail.value, onValueChange = { clientEmail.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Client Email") },
                placeholder = { Text("client@example.com") },
                singleLine = true, shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                ),
                colors = fieldColors(),
            )
            // Expires is free text that is trimmed on save and not parsed as a date, so any string
            // is accepted.
            OutlinedTextField(
                value = expires.value, onValueChange = { expires.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Expires") },
                singleLine = true, shape = RoundedCornerShape(12.dp),
                colors = fieldColors(),
            )

            // Estimated days: digits only
            OutlinedTextField(
                value = estimatedDaysText.value,
                onValueChange = { v -> if (v.all { it.isDigit() }) estimatedDaysText.value = v },
                modifier = Modifier.fillMaxWidth(), label = { Text("Estimated Days") },
                placeholder = { Text("e.g. 7") },
                supportingText = {
                    val days = estimatedDaysText.value.toIntOrNull()
                    if (days != null && days > 0) {
                        // The hint appears only when the text parses to a positive Int. An input
                        // of "0", or digits too large for an Int, leaves it blank.
                        Text("$days days", color = inkMute, fontSize = 11.sp)
                    }
                },
                singleLine = true, shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                ),
                colors = fieldColors(),
            )

            // ── Line items ──────────────────────────────────────────────────
            Text(
                "LINE ITEMS", color = inkMute, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )

            // Each row gets callbacks tied to its position. Both callbacks read lines.value when
            // they run, not when the row is composed, so they work on the latest list.
            lines.value.forEachIndexed { idx, line ->
                val onUpdate = remember<(QuoteLine) -> Unit>(idx) {
                    { updated ->
                        val newList = lines.value.toMutableList()
                        // The row's index replaces the element in place, so the order and the
                        // count of lines stay the same.
                        newList[idx] = updated
                        // The state holds a read-only List, so a new list is written back; this
                        // new value is what the state observes and what triggers recomposition.
                        lines.value = newList
                    }
                }
                // Removal is offered only when more than one line exists, so this callback can
                // never empty the list.
                val onRemove: (() -> Unit)? = if (lines.value.size > 1) {
                    // The remembered lambda is keyed on idx. After a removal, the rows that follow
                    // recompose under their shifted indices.
                    remember<() -> Unit>(idx) {
                        {
                            // A mutable copy is taken so the current list object is never altered.
                            val newList = lines.value.toMutableList()
                            // Removing at idx shifts every later line down by one. For example,
                            // removing index 1 from three lines moves the old index 2 to index 1.
                            newList.removeAt(idx)
                            // Writing back a new list, as onUpdate does, lets the change be
                            // observed.
                            lines.value = newList
                        }
                    }
                } else {
                    // A null callback here stands for "no removal" when this is the only line.
                    null
                }
                // Services are passed through so that each row can offer them as options; the row
                // itself reports changes only through the two callbacks.
                LineItemRow(line, services, onUpdate, onRemove)
            }

            // New lines take the default values of QuoteLine and are appended at the end, so
            // existing indices do not change.
            TextButton(
                onClick = {
                    lines.value = lines.value + QuoteLine()
                },
                contentPadding = PaddingValues(0.dp),
            ) { Text("Add Line") }

            // ── Deposit — only shown when client email is set ───────────────
            if (clientEmail.value.isNotBlank()) {
                // This deposit row sits inside the email check, so clearing the email hides it.
                // The save action then stores 70 instead of the selected value.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Giving the label column weight 1 lets it wrap while the chips keep their
                    // natural width.
                    Column(Modifier.weight(1f)) {
                        // This is the title for the deposit percentage selector.
                        Text(
                            "Minimum Deposit",
                            color = inkDim, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        )
                        // The helper line explains what the chosen percentage requires of the
                        // client.
                        Text(
                            "Client must pay at least this % during signup",
                            color = inkMute, fontSize = 11.sp,
                        )
                    }
                    // The percentage chips are laid out in a row spaced 8 dp apart.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only 50, 70 and 100 can be chosen here. If depositPercent holds another
                        // value, no chip appears selected until one is tapped.
                        listOf(50, 70, 100).forEach { option ->
                            val selected = depositPercent.value == option
                            // A selected chip is filled and bordered in orange. Tapping a chip
                            // replaces the selection, so exactly one value is stored.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (selected) orange else surfaceAlt)
                                    .border(1.dp, if (selected) orange else border, RoundedCornerShape(8.dp))
                                    .clickable { depositPercent.value = option }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                            ) {
                                // Selected text is drawn in black and bold so that it stays
                                // readable on the orange fill.
                                Text(
                                    "$option%",
                                    color = if (selected) Color.Black else inkDim,
                                    fontSize = 13.sp,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                }
            }


            // ── Payment method ──────────────────────────────────────────────
            Text(
                "PAYMENT METHOD", color = inkMute, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            // The label shown on each option is also the exact string stored in paymentMethod, so
            // a stored value that matches neither label leaves both options unselected.
            val methods = listOf("Mobile Money", "Bank Transfer")
            // Top alignment keeps the two options level even if one label wraps.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection is found by comparing strings exactly, so the case and spacing of the
                // stored value must match.
                methods.forEach { m ->
                    val selected = paymentMethod.value == m
                    // Weight 1 splits the row evenly between the two options.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) orangeContainer else surfaceAlt)
                            .border(1.dp, if (selected) orange else border, RoundedCornerShape(12.dp))
                            .clickable { paymentMethod.value = m }
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The option's label is colored orange and drawn bold while that option is
                        // selected.
                        Text(
                            m,
                            color = if (selected) orange else inkDim,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }

            // ── Live price breakdown ────────────────────────────────────────
            if (lines.value.any { it.total > 0 }) {
                // The breakdown box appears once any line has a positive total, even if that line
                // has a blank label and so is not listed below.
                Box(
                    Modifier.fillMaxWidth()
                        .background(orangeContainer, RoundedCornerShape(12.dp))
                        .padding(16.dp),
                ) {
                    // The breakdown lists line rows, then a divider, the total and, when it
                    // applies, the deposit, spaced 6 dp apart.
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A line is listed only if it has a non-blank label and a positive total,
                        // so placeholder rows stay out of the breakdown.
                        lines.value.filter { it.label.isNotBlank() && it.total > 0 }.forEach { line ->
                            Row(modifier = Modifier.fillMaxWidth()) {
                                // The label is followed by quantity and duration. For example, a
                                // line "Cleaning" with quantity 2 and 60 minutes reads "Cleaning
                                // ×2 ×60min".
                                Text(
                                    "${line.label} ×${line.quantity} ×${line.durationMinutes}min",
                                    modifier = Modifier.weight(1f),
                                    color = inkDim, fontSize = 12.sp,
                                )
                                // Each line's own total is formatted with the same rounding and
                                // grouping as the header total.
                                Text(
                                    "K ${"%,.0f".format(line.total)}",
                                    color = ink, fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                        // The divider uses orange at 30% opacity so that it reads on the orange
                        // container background.
                        HorizontalDivider(color = orange.copy(0.3f))
                        // The TOTAL row shows the caller's total, which is the same value as in
                        // the header.
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // Weight 1 pushes the amount to the right edge.
                            Text(
                                "TOTAL", modifier = Modifier.weight(1f),
                                color = orange, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            )
                            // This amount is the caller's total and is not summed from the listed
                            // lines.
                            Text(
                                "K ${"%,.0f".format(total)}",
                                color = orange, fontSize = 15.sp, fontWeight = FontWeight.Black,
                            )
                        }
                        // The deposit row follows the same email condition as the selector and
                        // also needs a positive total.
                        if (clientEmail.value.isNotBlank() && total > 0) {
                            // The minimum deposit is the total scaled by the percentage in Double
                            // arithmetic. For example, 25000 × 70 / 100.0 = 17500, shown as "K
                            // 17,500".
                            val minDeposit = total * depositPercent.value / 100.0
                            // The deposit label goes on the left and the amount on the right,
                            // matching the line rows above.
                            Row(modifier = Modifier.fillMaxWidth()) {
                                // The label repeats the chosen percentage so it matches the
                                // selected chip.
                                Text(
                                    "Min. deposit (${depositPercent.value}%)",
                                    modifier = Modifier.weight(1f),
                                    color = inkDim, fontSize = 12.sp,
                                )
                                // The deposit amount is rounded to whole units by the same format
                                // as the other amounts.
                                Text(
                                    "K ${"%,.0f".format(minDeposit)}",
                                    color = orange, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }

            // Trailing space stops the last item from sitting flush against the footer divider.
            Spacer(Modifier.height(8.dp))
        }

        // ── Footer actions ─────────────────────────────────────────────────────
        HorizontalDivider(color = border)
        // navigationBarsPadding lifts the buttons above the system navigation bar. Because this
        // row sits outside the scrolling column, it is always visible.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cancel only calls onDismiss, and any values already typed remain in the caller's
            // state.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f).height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = ink),
            ) { Text("Cancel") }

            // The button is enabled only when the caller sets canCreate. newId falls in the range
            // 1000 to 9999: a millisecond value of 123456 gives 123456 % 9000 = 6456, plus 1000 =
            // "7456". The edit branch does not use newId.
            Button(
                onClick = {
                    val newId = (1000 + System.currentTimeMillis() % 9000).toString()
                    // Auto-detect service category from line labels
                    val allLabelsText = lines.value.joinToString(" ") { it.label + " " + it.description }
                    val detectedService = services.firstOrNull { svc ->
                        val svcName = svc.title.trim()
                        // The first service in list order wins. A service matches if its title
                        // appears in the combined line labels and descriptions, or if its title
                        // contains any non-blank line label. For example, the label "cleaning"
                        // matches a service titled "Deep Cleaning" by the second rule. The
                        // isNotBlank checks stop an empty title or an empty label from matching
                        // everything.
                        svcName.isNotBlank() && (
                            allLabelsText.contains(svcName, ignoreCase = true) ||
                            lines.value.any { line -> svcName.contains(line.label.trim(), ignoreCase = true) && line.label.isNotBlank() }
                        )
                    }
                    val totalDuration = lines.value.sumOf { it.durationMinutes * it.quantity }
                    val parsedDays = estimatedDaysText.value.toIntOrNull() ?: 0
                    val quote = if (isEditing) {
                        // Editing requires existingQuote to be non-null. Fields not listed here,
                        // such as id and issued, keep their existing values. The email is
                        // trimmed and lowercased. If no service is detected, the stored category
                        // and task count are kept. The deposit falls back to 70 when the email is
                        // blank, matching the hidden selector.
                        existingQuote!!.copy(
                            title = title.trim(),
                            clientName = clientName.value.trim(),
                            clientEmail = clientEmail.value.trim().lowercase(),
                            amount = total,
                            lines = lines.value,
                            expires     = expires.value.trim(),
                            depositPercent = if (clientEmail.value.isNotBlank()) depositPercent.value else 70,
                            paymentMethod = paymentMethod.value,
                            durationMinutes = totalDuration,
                            serviceCategory = detectedService?.title ?: existingQuote.serviceCategory,
                            serviceTaskCount = detectedService?.defaultTaskCount ?: existingQuote.serviceTaskCount,
                            estimatedDays = parsedDays,
                        )
                    } else {
                        // issued uses the device locale, so month names follow the user's
                        // language. Total duration is the sum of duration × quantity, e.g. 60 min
                        // × 2 plus 30 min × 1 = 150. Estimated days becomes 0 when the field is
                        // empty or too large for an Int.
                        Quote(
                            id = newId,
                            title = title.trim(),
                            clientName = clientName.value.trim(),
                            clientEmail = clientEmail.value.trim().lowercase(),
                            amount = total,
                            lines = lines.value,
                            issued      = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date()),
                            expires     = expires.value.trim(),
                            depositPercent = if (clientEmail.value.isNotBlank()) depositPercent.value else 70,
                            paymentMethod = paymentMethod.value,
                            durationMinutes = totalDuration,
                            serviceCategory = detectedService?.title ?: "",
                            serviceTaskCount = detectedService?.defaultTaskCount ?: 0,
                            estimatedDays = parsedDays,
                        )
                    }
                    onCreate(quote)
                },
                modifier = Modifier.weight(2f).height(52.dp),
                enabled = canCreate,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = orange,
                    contentColor = Color.Black,
                    disabledContainerColor = orange.copy(0.4f),
                    disabledContentColor = Color.Black.copy(0.5f),
                ),
                elevation = ButtonDefaults.buttonElevation(0.dp),
            ) {
                // The button text follows isEditing, just as the heading does.
                Text(if (isEditing) "Save Changes" else "Create Quote")
            }
        }
    }
}
