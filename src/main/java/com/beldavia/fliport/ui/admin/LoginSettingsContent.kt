/*
 * Renders the login section of the admin settings as a form whose values all live in MutableState
 * objects owned by the caller, so each edit writes straight back into that state and nothing is
 * kept here. The media-type chips decide which editor appears below them: a URL field for video,
 * or an image preview with an upload button. Picking a file goes through the caller's launcher.
 * The caller handles the returned Uri, sets the uploading flag and supplies the new preview, and
 * this function only reads those values.
 */
package com.beldavia.fliport.ui.admin

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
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
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange

/**
 * The Login screen section: studio name, WhatsApp number, and the Login
 * Screen Background (either a Google Drive video URL, or an uploaded image).
 * Hosted by a section card in the admin settings screen.
 */
@Composable
internal fun ColumnScope.LoginSettingsContent(
    studioName: MutableState<String>,
    whatsappNumber: MutableState<String>,
    loginVideoUrl: MutableState<String>,
    loginMediaType: MutableState<String>,
    loginBgPreview: Any?,
    loginBgLauncher: ManagedActivityResultLauncher<String, Uri?>,
    loginBgUploading: MutableState<Boolean>,
) {
    // Zero spacing keeps the fields and dividers flush, so the dividers alone separate the rows.
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        FlipportTextField(
            value = studioName.value,
            onValueChange = { studioName.value = it },
            label = "Studio name",
        )
        HorizontalDivider(color = border)
        FlipportTextField(
            value = whatsappNumber.value,
            onValueChange = { whatsappNumber.value = it },
            label = "WhatsApp contact number",
        )

        // Login Screen Background (video from URL, or uploaded image).
        HorizontalDivider(color = border)
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "Login screen background",
                color = inkMute,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )

            // Video / Image toggle.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair holds the stored value and its chip label. Clicking a chip stores the
                // first string, and a chip shows as selected only when the stored type matches it
                // exactly, so an unrecognised type leaves both chips unselected.
                listOf("video" to "Video", "image" to "Image").forEach { (value, label) ->
                    FilterChip(
                        selected = loginMediaType.value == value,
                        onClick = { loginMediaType.value = value },
                        label = { Text(label) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = orange,
                            selectedLabelColor = Color.Black,
                        ),
                    )
                }
            }
        }
        HorizontalDivider(color = border)

        // Only the exact string "video" shows the URL field, and any other stored value falls to
        // the image branch.
        if (loginMediaType.value == "video") {
            // The URL text is stored exactly as typed, and nothing here checks its form.
            FlipportTextField(
                value = loginVideoUrl.value,
                onValueChange = { loginVideoUrl.value = it },
                label = "Video URL (Google Drive share URL)",
            )
        } else {
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The preview is handed to Coil as its model unchanged, whatever type the caller
                // holds. When it is null, no image area is drawn and the button sits at the top of
                // the column.
                if (loginBgPreview != null) {
                    // Cropping fills a fixed 140 dp strip, so images of other proportions are
                    // trimmed rather than letterboxed.
                    AsyncImage(
                        model = loginBgPreview,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp)
                            .clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                OutlinedButton(
                    onClick = { loginBgLauncher.launch("image/*") },
                    enabled = !loginBgUploading.value,
                    modifier = Modifier
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text(
                        when {
                            // Uploading is checked before the preview, so while an upload replaces
                            // an existing image the label reads "Uploading..." rather than the
                            // replace text.
                            loginBgUploading.value -> "Uploading..."
                            loginBgPreview != null -> "Replace login screen background"
                            else -> "Upload login screen background"
                        },
                    )
                }
            }
        }
    }
}
