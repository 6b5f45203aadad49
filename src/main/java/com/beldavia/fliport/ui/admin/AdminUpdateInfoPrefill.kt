/*
 * Whenever the published update info changes, each published value is copied into its draft field
 * only if that field is blank, so text the admin has typed is kept.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beldavia.fliport.model.AppUpdateInfo

// Fills still-empty update fields from the currently published update info
@Composable
internal fun AdminUpdateInfoPrefill(
    currentUpdateInfo: State<AppUpdateInfo?>,
    newVersionCode: MutableState<String>,
    newVersionName: MutableState<String>,
    newDownloadUrl: MutableState<String>
) {
    // The effect is keyed on the info value, so a changed value runs the fill again.
    LaunchedEffect(currentUpdateInfo.value) {
        // A null info leaves every field unchanged, and a version code of zero or less is skipped
        // in the same way as a blank string.
        currentUpdateInfo.value?.let { info ->
            if (info.latestVersionCode > 0 && newVersionCode.value.isBlank()) newVersionCode.value = info.latestVersionCode.toString()
            if (info.latestVersionName.isNotBlank() && newVersionName.value.isBlank()) newVersionName.value = info.latestVersionName
            if (info.downloadUrl.isNotBlank() && newDownloadUrl.value.isBlank()) newDownloadUrl.value = info.downloadUrl
        }
    }
}
