/*
 * Renders the Drive settings part of an admin screen as a column: a status banner when the view
 * model reports Drive is ready, two inputs bound to caller-owned state, and static setup
 * instructions. The view model is only read here, never written. Edits go solely into the two
 * MutableState holders passed to the constructor, so the caller decides when to read, validate or
 * save them. Content is an extension on ColumnScope, so it can only be called from inside a
 * Column.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.viewmodel.AdminViewModel

/**
 * Keeps no state of its own. Both MutableState fields are shared with whoever built the section,
 * so typing here updates the caller's values directly.
 */
internal class DriveSettingsSection(
    private val viewModel: AdminViewModel,
    private val driveFolderId: MutableState<String>,
    private val driveCredentialsJson: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The ready banner appears only while isReady is true. Otherwise nothing takes its
            // place.
            if (viewModel.drive.isReady) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null contentDescription marks the icon as decorative, since the adjacent
                    // text already states the status.
                    Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp), tint = success)
                    Text("Drive ready", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = success)
                }
            }

            // The field keeps the text exactly as typed. Nothing here trims it or tells a folder
            // ID from a URL.
            FlipportTextField(
                value = driveFolderId.value,
                onValueChange = { driveFolderId.value = it },
                label = "Drive folder ID or URL"
            )

            // The fixed 140dp height gives room for multi-line pasted text. The content is stored
            // verbatim, and malformed JSON is not rejected at this point.
            OutlinedTextField(
                value = driveCredentialsJson.value,
                onValueChange = { driveCredentialsJson.value = it },
                label = { Text("OAuth credentials JSON") },
                modifier = Modifier.fillMaxWidth().height(140.dp),
                textStyle = TextStyle(color = ink, fontSize = 11.sp),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = orange, unfocusedBorderColor = border)
            )
            // Static guidance only. It names the three keys the pasted JSON should contain and
            // shows their expected shape.
            Text(
                "Paste JSON with keys: client_id, client_secret, refresh_token.\n\n" +
                "To get these:\n" +
                "1. Google Cloud Console → APIs & Services → Credentials\n" +
                "2. Create a Desktop app OAuth 2.0 client\n" +
                "3. Go to developers.google.com/oauthplayground\n" +
                "4. Use your client ID/secret, select Drive scope, authorize and get refresh token\n" +
                "5. Paste: {\"client_id\":\"...\",\"client_secret\":\"...\",\"refresh_token\":\"...\"}",
                fontSize = 11.sp,
                color = inkMute
            )
        }
    }
}
