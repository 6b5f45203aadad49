/*
 * Shows a compact payment summary: the amount being paid, then either a "Fully Paid" marker or the
 * balance left, plus a note about invoicing when the payment is partial. All figures and flags
 * come in through the constructor, and Content only reads them, so the caller must build a new
 * instance to show new values. The class does not check that the flags agree with the amounts.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.ui.theme.warning

/**
 * isFullPayment, exceedsRemaining and afterPay are taken as given rather than derived from
 * parsedAmount, so the caller keeps them consistent.
 */
internal class BalanceDueSummary(
    private val isFullPayment: Boolean,
    private val parsedAmount: Double,
    private val exceedsRemaining: Boolean,
    private val afterPay: Double,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Amount paid row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Amount Paid", color = inkDim, fontSize = 12.sp)
                // "%,.0f" rounds to whole units and adds grouping separators from the default
                // locale, so 12345.6 shows as "K 12,346".
                Text(
                    "K ${"%,.0f".format(parsedAmount)}", color = success,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
            }
            // Remaining row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Still Remaining", color = inkDim, fontSize = 12.sp)
                // When the payment is full, afterPay is not shown, so any small leftover value in
                // it never appears.
                if (isFullPayment) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The null content description leaves the icon decorative, since the
                        // "Fully Paid" text beside it carries the meaning.
                        Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(14.dp), tint = success)
                        Text(
                            "Fully Paid", color = success, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        )
                    }
                } else {
                    Text(
                        "K ${"%,.0f".format(afterPay)}", color = warning,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Partial payment note
            if (!isFullPayment && parsedAmount > 0 && !exceedsRemaining) {
                // Shown only for a partial payment above zero that stays within the balance. An
                // amount of 0, a full payment or an overpayment hides it.
                Text(
                    "An invoice for K ${"%,.0f".format(parsedAmount)} will be generated. " +
                            "The original quote stays open for the remaining K ${"%,.0f".format(afterPay)}.",
                    color = warning.copy(alpha = 0.8f), fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
        }
    }
}
