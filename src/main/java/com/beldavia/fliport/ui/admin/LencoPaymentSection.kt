/*
 * Renders an admin settings block for an in-app invoice payment provider, reading and writing
 * seven MutableState holders that the caller owns and passes in. The header switch sets the
 * enabled flag, and the key, currency, deposit and channel controls are only composed while that
 * flag is true. Each control writes straight back into its holder, so the caller sees edits on the
 * next recomposition and must save them itself. The chosen currency code is reused in the deposit
 * field's label, and the channel set decides whether a warning appears under the channel boxes.
 * The deposit field keeps only digits and '.', so typing "1,250.50" stores "1250.50".
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.surfaceAlt

// ─── Lenco Payment Section ────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.LencoPaymentSection(lencoEnabled: MutableState<Boolean>, lencoPublicKey: MutableState<String>, lencoSecretKey: MutableState<String>, lencoDepositAmount: MutableState<String>, showLencoSecret: MutableState<Boolean>, lencoCurrency: MutableState<String>, lencoChannels: MutableState<Set<String>>) {
        // Zero spacing keeps the header and the form flush; the divider below the header provides
        // the only separation.
        Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
    // Header row
    Row(
        modifier            = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment   = Alignment.CenterVertically
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The fixed dark background does not follow the theme, so the white card icon stays
            // visible in both light and dark themes.
            Box(
                modifier = Modifier.size(40.dp).background(Color(0xFF0F172A), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Default.CreditCard, null, Modifier.size(20.dp), tint = Color.White) }
            Column(horizontalAlignment = Alignment.Start) {
                Text("Lenco Pay", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("Allow clients to pay invoices in-app", color = inkMute, fontSize = 11.sp)
            }
        }
        // Turning the switch off only hides the form and clears none of the other holders, so
        // keys, currency and channels reappear unchanged when it is turned back on.
        Switch(
            checked         = lencoEnabled.value,
            onCheckedChange = { lencoEnabled.value = it },
            colors          = SwitchDefaults.colors(
                checkedThumbColor  = orange,
                checkedTrackColor  = orange.copy(alpha = 0.35f)
            )
        )
    }

    // Everything below is read from state only while enabled, so the hint card, fields and warning
    // are never composed when the flag is false.
    if (lencoEnabled.value) {
        HorizontalDivider(color = border)
        // The 14.dp spacing applies between every direct child, including each section label and
        // the field or row under it.
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {

            // Hint card
            Row(
                modifier            = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFFF0FDF4)).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment   = Alignment.Top
            ) {
                Icon(Icons.Default.Info, null, Modifier.size(16.dp).padding(top = 1.dp), tint = Color(0xFF16A34A))
                Text(
                    "Get your API keys from your Lenco merchant dashboard at lenco.co.",
                    color = Color(0xFF166534), fontSize = 12.sp, lineHeight = 17.sp
                )
            }

            // Public Key
            FlipportTextField(
                value         = lencoPublicKey.value,
                onValueChange = { lencoPublicKey.value = it },
                label         = "Lenco Public Key (pub-...)"
            )

            // Secret Key with show/hide
            FlipportTextField(
                value         = lencoSecretKey.value,
                onValueChange = { lencoSecretKey.value = it },
                label         = "Lenco Secret Key",
                isPassword    = !showLencoSecret.value,
                trailingIcon  = {
                    IconButton(onClick = { showLencoSecret.value = !showLencoSecret.value }) {
                        // The icon shows the action a tap would take: VisibilityOff while the
                        // secret is shown, Visibility while it is masked by isPassword.
                        Icon(
                            if (showLencoSecret.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            null, tint = inkMute, modifier = Modifier.size(18.dp)
                        )
                    }
                }
            )

            // Currency selector
            Text("Currency", color = inkMute, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // Each pair is a currency code and a display name, but the loops below destructure as
            // (code, _), so only the code is ever shown or stored.
            val currencies = listOf("ZMW" to "Zambian Kwacha", "USD" to "US Dollar", "ZAR" to "South African Rand", "GBP" to "British Pound", "EUR" to "Euro")
            // take(3) and drop(3) split the five codes into two rows. ZMW, USD and ZAR go in the
            // first row and GBP and EUR in the second, and because every box has weight(1f), each
            // second-row box is half the row width instead of a third.
            Row(
                modifier              = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(surfaceAlt).padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // A box is highlighted only when the stored currency equals its code exactly, so a
                // stored value outside these five, or an empty one, leaves every box unhighlighted
                // until the user taps one.
                currencies.take(3).forEach { (code, _) ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(7.dp))
                            .background(if (lencoCurrency.value == code) orange else Color.Transparent)
                            .clickable { lencoCurrency.value = code }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Black bold text marks the selected box on the orange background, and
                        // unselected codes use inkDim.
                        Text(code, color = if (lencoCurrency.value == code) Color.Black else inkDim,
                            fontSize = 13.sp, fontWeight = if (lencoCurrency.value == code) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
            Row(
                modifier              = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(surfaceAlt).padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // This loop uses the same highlighting and click rule as the first row, so tapping
                // EUR here clears the highlight from whichever code was selected in the first row.
                currencies.drop(3).forEach { (code, _) ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(7.dp))
                            .background(if (lencoCurrency.value == code) orange else Color.Transparent)
                            .clickable { lencoCurrency.value = code }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(code, color = if (lencoCurrency.value == code) Color.Black else inkDim,
                            fontSize = 13.sp, fontWeight = if (lencoCurrency.value == code) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }

            // Deposit amount
            FlipportTextField(
                value         = lencoDepositAmount.value,
                onValueChange = { lencoDepositAmount.value = it.filter { c -> c.isDigit() || c == '.' } },
                label         = "Signup Deposit Amount (${lencoCurrency.value})"
            )

            // This text is purely informational and is shown for whatever value the deposit field
            // holds, including an empty one.
            Text(
                "Clients will be prompted to pay this amount on the signup screen before uploading proof of payment.",
                color    = inkMute,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )

            // Payment Channels
            Text("Payment Channels", color = inkMute, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // The first element of each pair is the code stored in the channel set, and the second
            // is the label shown on the box.
            val channelOptions = listOf(
                "card"          to "💳  Card (Visa / Mastercard)",
                "mobile-money"  to "📱  Mobile Money (USSD)"
            )
            // One box per channel, side by side
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // The channel boxes act as independent toggles over a set, unlike the
                // single-choice currency boxes above.
                channelOptions.forEach { (code, label) ->
                    val selected = code in lencoChannels.value
                    // The selected flag is computed during composition, and each tap changes the
                    // set, which triggers a recomposition that recomputes it.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) orange.copy(alpha = 0.12f) else surfaceAlt)
                            .clickable {
                                // For example, tapping card when the set is {card, mobile-money}
                                // leaves {mobile-money}. Tapping mobile-money then leaves the set
                                // unchanged, because it is the only element. If the set starts
                                // empty, a tap adds that code.
                                lencoChannels.value = if (selected)
                                    // The size check counts every element in the set, not just the
                                    // two shown here, so an extra unshown code would allow both
                                    // visible channels to be removed.
                                    if (lencoChannels.value.size > 1) lencoChannels.value - code
                                    else lencoChannels.value  // can't deselect the last one
                                else
                                    lencoChannels.value + code
                            }
                            .padding(horizontal = 8.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Orange bold text marks a selected channel, and unselected ones use
                        // inkDim on the plain surfaceAlt background.
                        Text(
                            label,
                            color      = if (selected) orange else inkDim,
                            fontSize   = 12.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
            // Warning if Mobile Money not selected
            if ("mobile-money" !in lencoChannels.value) {
                // This row appears whenever "mobile-money" is absent, which includes an empty set
                // as well as a set containing only card.
                Row(
                    modifier              = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color(0xFFFFF3CD)).padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment     = Alignment.Top
                ) {
                    Icon(Icons.Default.Info, null, Modifier.size(14.dp).padding(top = 1.dp), tint = Color(0xFF856404))
                    // The message speaks only of card payment, which matches the two options
                    // offered above.
                    Text(
                        "Mobile Money / USSD is disabled. Clients will only see card payment.",
                        color = Color(0xFF856404), fontSize = 11.sp, lineHeight = 16.sp
                    )
                }
            }
        }
    }
}
}
