/*
 * Renders an admin form for publishing an app update: a version code, an optional version name and
 * a download URL, all held in MutableState owned by the caller so the values survive
 * recomposition. Typing writes straight into those states. The publish button passes the parsed
 * code and trimmed strings to AdminViewModel.saveAppUpdateInfo. The caller's current update info
 * is read only to show what is already published.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.model.AppUpdateInfo
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.viewmodel.AdminViewModel

@Composable
internal fun ColumnScope.AdminSettingsVersionSection(
    viewModel: AdminViewModel,
    newVersionCode: MutableState<String>,
    newVersionName: MutableState<String>,
    newDownloadUrl: MutableState<String>,
    currentUpdateInfo: State<AppUpdateInfo?>
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            "You're running v2.4 (build 11). Setting a Version Code higher than what a device is running forces that device to download and install the update before it can be used again — this can't be dismissed.",
            color = inkMute, fontSize = 12.sp, lineHeight = 17.sp
        )
        // Non-digits are dropped as typed, so toIntOrNull later fails only on an empty field or a
        // number beyond Int range, such as "99999999999".
        FlipportTextField(
            value = newVersionCode.value,
            onValueChange = { newVersionCode.value = it.filter(Char::isDigit) },
            placeholder = "Version Code (e.g. 12)"
        )
        FlipportTextField(
            value = newVersionName.value,
            onValueChange = { newVersionName.value = it },
            placeholder = "Version Name (e.g. 2.4) — optional, shown to users"
        )
        FlipportTextField(
            value = newDownloadUrl.value,
            onValueChange = { newDownloadUrl.value = it },
            placeholder = "Direct APK download URL (https://…)"
        )
        Button(
            onClick = {
                val code = newVersionCode.value.toIntOrNull() ?: return@Button
                viewModel.saveAppUpdateInfo(code, newVersionName.value.trim(), newDownloadUrl.value.trim())
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = newVersionCode.value.toIntOrNull() != null && newDownloadUrl.value.trim().startsWith("https://"),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black)
        ) { Text("Publish update") }

        // Nothing is shown while the info is null or its code is zero or negative.
        currentUpdateInfo.value?.let { info ->
            if (info.latestVersionCode > 0) {
                // A blank name prints as "?", so code 12 with name "" reads "v? (build 12)".
                Text(
                    "Currently published: v${info.latestVersionName.ifBlank { "?" }} (build ${info.latestVersionCode})",
                    color = inkMute, fontSize = 11.sp
                )
            }
        }
    }
}
