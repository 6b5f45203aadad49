/*
 * Fetches Drive metadata for a file id on the IO dispatcher and writes the outcome into the
 * caller's Compose state. Success stores the metadata, closes and clears the link dialog, then
 * opens the upload dialog. Failure records an error message. Both branches clear the fetching
 * flag.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.runtime.MutableState
import com.beldavia.fliport.data.DriveFileInfo
import com.beldavia.fliport.viewmodel.AdminViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─── Fetch Drive file info for a link ────────────────────────────────────────

internal suspend fun fetchDriveLinkInfo(
    viewModel: AdminViewModel,
    fileId: String,
    driveLinkFetching: MutableState<Boolean>,
    driveLinkMeta: MutableState<DriveFileInfo?>,
    showDriveLinkDialog: MutableState<Boolean>,
    driveLinkText: MutableState<String>,
    showDriveLinkUploadDialog: MutableState<Boolean>,
    driveLinkError: MutableState<String?>,
) {
    runCatching {
        // getOrThrow turns a failed Result into an exception, so onFailure handles it alongside
        // anything thrown.
        withContext(Dispatchers.IO) { viewModel.drive.getFileMetadata(fileId).getOrThrow() }
    }
        .onSuccess { meta ->
            driveLinkFetching.value   = false
            driveLinkMeta.value       = meta
            showDriveLinkDialog.value = false
            driveLinkText.value       = ""
            showDriveLinkUploadDialog.value = true
        }
        .onFailure { e ->
            driveLinkFetching.value = false
            // Falls back to a fixed hint when the exception has no message.
            driveLinkError.value = e.message ?: "Could not fetch file info. Check the link and try again."
        }
}
