package com.beldavia.fliport.ui.admin

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange

/** Section card content for the admin display name and the signature image upload. */
internal class AdminSettingsSectionContent(
    private val adminDisplayNameState: MutableState<String>,
    private val signaturePreviewModel: Any?,
    private val signatureLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val signatureUploadingState: MutableState<Boolean>,
) {
    /**
     * The operator invoke lets an instance be called like a composable function. Each read of
     * signatureUploadingState.value below subscribes this content to recomposition when the flag
     * changes.
     */
    @Composable
    operator fun invoke(sectionCard: ColumnScope) {
        // The outer column spaces the note, the name field and the signature group 14dp apart.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(
                "Admin name and signature appear on all contracts and welcome letters.",
                color = inkMute,
                fontSize = 12.sp,
            )

            // Every keystroke is written straight into adminDisplayNameState, and the field
            // displays whatever that state holds. A value set on the state from outside therefore
            // appears here too.
            OutlinedTextField(
                value = adminDisplayNameState.value,
                onValueChange = { adminDisplayNameState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = AdminDisplayNameFieldText.label,
                placeholder = AdminDisplayNameFieldText.placeholder,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = orange,
                    unfocusedBorderColor = border,
                ),
            )

            // The signature group uses tighter 8dp spacing, so its label, preview and button read
            // as one unit.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Signature image",
                    color = inkDim,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )

                // When the preview model is null no box is drawn at all, and the group shows only
                // its label and the button.
                if (signaturePreviewModel != null) {
                    // The box is 100dp tall with a white background. Its border turns
                    // half-transparent orange while an upload is running.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(100.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.White)
                            .border(
                                1.dp,
                                if (signatureUploadingState.value) orange.copy(alpha = 0.5f) else border,
                                RoundedCornerShape(10.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // With ContentScale.Fit and 10dp padding on every side, the whole image is
                        // scaled to fit about 80dp of height without cropping.
                        AsyncImage(
                            model = signaturePreviewModel,
                            contentDescription = "Admin signature",
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(10.dp),
                            contentScale = ContentScale.Fit,
                        )
                        // The overlay is declared after the image inside the Box, so it draws on
                        // top of it. Its 60% white veil fades the preview behind the saving label.
                        if (signatureUploadingState.value) {
                            Box(
                                modifier = Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.6f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // A small 14dp spinner with a 2dp stroke keeps the indicator
                                    // within the short overlay row.
                                    CircularProgressIndicator(modifier = Modifier.size(14.dp), color = orange, strokeWidth = 2.dp)
                                    Text("Saving\u2026", color = orange, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                }

                // The button is disabled while an upload is running, so no second pick can start
                // until the flag is cleared. Its content and border switch from orange to muted
                // colours to match that state.
                OutlinedButton(
                    onClick = { signatureLauncher.launch("image/*") },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    enabled = !signatureUploadingState.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = if (signatureUploadingState.value) inkMute else orange,
                    ),
                    border = BorderStroke(
                        1.5.dp,
                        if (signatureUploadingState.value) border else orange,
                    ),
                ) {
                    // The button content receives the same preview model that decides whether the
                    // preview box above is shown.
                    AdminSettingsSignatureButtonContent(signaturePreviewModel)
                }
            }
        }
    }
}
