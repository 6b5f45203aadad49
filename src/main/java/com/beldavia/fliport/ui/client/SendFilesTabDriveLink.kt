/*
 * Submits the typed link text through the view model after closing the link dialog and resetting
 * its shared state.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState
import com.beldavia.fliport.viewmodel.ClientViewModel

internal suspend fun sendFilesTabDriveLink(
    viewModel: ClientViewModel,
    filesTabDriveLinkText: MutableState<String>,
    showFilesTabDriveLinkDialog: MutableState<Boolean>,
    filesTabDriveLinkFetching: MutableState<Boolean>,
) {
    // The URL is captured before the text state is cleared two lines later; otherwise the cleared
    // value would be sent instead.
    val url = filesTabDriveLinkText.value
    showFilesTabDriveLinkDialog.value = false
    filesTabDriveLinkText.value = ""
    filesTabDriveLinkFetching.value = false
    viewModel.sendDriveLinkMessage(url)
}
