/*
 * Renders the last onboarding step once the account and project exist: a welcome, a payment
 * summary that depends on paid, a reference files section driven by uploadStatus, and buttons to
 * add files or open the dashboard. The upload status is reduced to a single uploading flag that
 * disables both buttons. This way the client can neither start a second upload nor leave while
 * files are still going up.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.viewmodel.OnboardingUploadStatus

/**
 * Step 4, once the account and project exist: the payment summary, the client's reference files
 * with their upload status, and the way into the client dashboard.
 */
@Composable
internal fun RequestAccessUploadStep(
    clientName: String,
    projectTitle: String,
    uploadStatus: OnboardingUploadStatus,
    paid: Boolean,
    deposit: Double,
    balance: Double,
    activationError: String,
    onPickFiles: () -> Unit,
    onSubmit: () -> Unit,
) {
    val uploading = uploadStatus is OnboardingUploadStatus.Uploading
    SectionCard {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Welcome, $clientName", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("Your project $projectTitle is set up.", color = inkDim, fontSize = 13.sp)
            // When paid, both the deposit and the remaining balance are shown; otherwise the text
            // says the studio still has to confirm the deposit before activating the account.
            Text(
                if (paid) "Deposit paid: ${kwacha(deposit)} · Balance: ${kwacha(balance)}"
                else "The studio will confirm your payment of ${kwacha(deposit)} and activate your account.",
                color = inkDim, fontSize = 13.sp,
            )
            if (activationError.isNotBlank()) Text(activationError, color = error, fontSize = 12.sp)

            Text("Reference files", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // There is one branch per upload status. Only Uploading shows a progress bar, and
            // Error shows the status's own message in the error colour.
            when (uploadStatus) {
                OnboardingUploadStatus.Idle ->
                    Text("Add your logo, brief or any reference material (optional).", color = inkDim, fontSize = 13.sp)
                is OnboardingUploadStatus.Uploading -> {
                    Text("Uploading ${uploadStatus.current} of ${uploadStatus.total}…", color = inkDim, fontSize = 13.sp)
                    // Progress is the fraction of files done, so current 2 of total 4 gives 0.5.
                    // It is passed as a lambda, the form this LinearProgressIndicator overload
                    // takes.
                    LinearProgressIndicator(
                        progress = { uploadStatus.current.toFloat() / uploadStatus.total },
                        modifier = Modifier.fillMaxWidth(), color = orange, trackColor = orangeContainer,
                    )
                }
                is OnboardingUploadStatus.Done ->
                    Text("${uploadStatus.count} file(s) uploaded ✓", color = success, fontSize = 13.sp)
                is OnboardingUploadStatus.Error -> Text(uploadStatus.message, color = error, fontSize = 12.sp)
            }
            OutlinedButton(onClick = onPickFiles, enabled = !uploading, modifier = Modifier.fillMaxWidth()) {
                Text("Add reference files", color = ink)
            }
            // The same uploading guard as the file picker above applies here, so the dashboard
            // opens only when no upload is running.
            OrangeButton("Go to my dashboard", onSubmit, Modifier.fillMaxWidth(), enabled = !uploading)
        }
    }
}
