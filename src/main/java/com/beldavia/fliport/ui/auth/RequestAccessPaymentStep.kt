/*
 * Renders the third signup step as one card: the agreement text and its download row, the consent
 * checkbox and typed signature, the deposit and its payment controls, then submit and back. Every
 * value and action comes in through parameters, so the caller owns all state. Only
 * downloadingContract is a MutableState. It is read here to block repeat downloads and shared with
 * ContractDownloadIcon, which swaps its icon for a spinner. Which payment controls appear depends
 * on lencoEnabled together with payState.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.loginDarkRaised
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.ui.theme.surfaceAlt

/**
 * Step 3: the service agreement with its download, the client's consent and typed signature, then
 * the deposit, paid through Lenco or shown by an uploaded proof of payment.
 */
@Composable
internal fun RequestAccessPaymentStep(
    quote: Quote,
    contractText: String,
    agreed: Boolean,
    onAgreeChange: (Boolean) -> Unit,
    signature: String,
    onSignatureChange: (String) -> Unit,
    downloadingContract: MutableState<Boolean>,
    onDownloadContract: () -> Unit,
    deposit: Double,
    lencoEnabled: Boolean,
    payState: SignupPayState,
    onPay: () -> Unit,
    proofName: String,
    onPickProof: () -> Unit,
    error: String,
    submitting: Boolean,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on the state object, so the same icon wrapper is reused across recompositions and is
    // rebuilt only if the caller passes a different MutableState.
    val contractDownloadIcon = remember(downloadingContract) { ContractDownloadIcon(downloadingContract) }
    SectionCard {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Service agreement", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Clip and background come before verticalScroll, so the rounded 220dp panel stays
            // fixed while only the text inside it scrolls. The padding after the scroll applies to
            // the scrolled content.
            Box(
                Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(10.dp)).background(surfaceAlt)
                    .verticalScroll(rememberScrollState()).padding(12.dp)
            ) { Text(contractText, color = inkDim, fontSize = 12.sp, lineHeight = 17.sp) }
            // Clicks are disabled while downloadingContract is true, so a second tap cannot start
            // another download until the flag is cleared.
            Row(
                Modifier.clip(RoundedCornerShape(10.dp)).background(loginDarkRaised)
                    .clickable(enabled = !downloadingContract.value, onClick = onDownloadContract)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                contractDownloadIcon()
                Text("Download agreement", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(agreed, onAgreeChange, colors = CheckboxDefaults.colors(checkedColor = orange))
                Text("I have read and agree to the service agreement", color = ink, fontSize = 13.sp)
            }
            FlipportTextField(signature, onSignatureChange, label = "Signature (type your full name)")

            Text("Deposit", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                "Due now: ${kwacha(deposit)} of the ${kwacha(quote.amount)} total",
                color = inkDim, fontSize = 13.sp,
            )
            // Lenco controls appear only when Lenco is enabled. Paid shows a confirmation, and
            // Loading and Ready show a spinner. Every other state shows the pay button, with the
            // state's message above it when the state is Error.
            if (lencoEnabled) when (payState) {
                SignupPayState.Paid -> Text("Deposit paid ✓", color = success, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                SignupPayState.Loading, is SignupPayState.Ready ->
                    CircularProgressIndicator(color = orange, strokeWidth = 2.dp)
                else -> {
                    if (payState is SignupPayState.Error) Text(payState.msg, color = com.beldavia.fliport.ui.theme.error, fontSize = 12.sp)
                    OrangeButton("Pay ${kwacha(deposit)} with Lenco", onPay, Modifier.fillMaxWidth())
                }
            }
            // The proof upload stays available whenever the deposit isn't marked paid, including
            // when Lenco is off, where it is the only payment control shown. Its label switches to
            // the chosen file's name once proofName is non-blank.
            if (payState != SignupPayState.Paid) {
                OutlinedButton(onClick = onPickProof, modifier = Modifier.fillMaxWidth()) {
                    Text(if (proofName.isBlank()) "Already paid? Upload proof of payment" else "Proof of payment: $proofName", color = ink)
                }
            }
            if (error.isNotBlank()) Text(error, color = com.beldavia.fliport.ui.theme.error, fontSize = 12.sp)
            // While submitting, the spinner takes the submit button's place, so the button cannot
            // be pressed again until the caller clears the flag.
            if (submitting) {
                CircularProgressIndicator(color = orange, modifier = Modifier.align(Alignment.CenterHorizontally))
            } else {
                OrangeButton("Submit and create my account", onSubmit, Modifier.fillMaxWidth())
            }
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Back", color = inkMute) }
        }
    }
}
