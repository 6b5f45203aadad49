/*
 * Downloads and installs the update whose URL is held in the current update state.
 */
package com.beldavia.fliport

import androidx.compose.runtime.State

import com.beldavia.fliport.model.AppUpdateInfo
import com.beldavia.fliport.util.AppUpdateManager

private suspend fun downloadAppUpdate(appUpdateManager: AppUpdateManager, appUpdateInfo: State<AppUpdateInfo?>) {
    // Throws NullPointerException when the state holds null, so call this only once update info is
    // present.
    val info = appUpdateInfo.value!!
    appUpdateManager.downloadAndInstall(info.downloadUrl)
}
