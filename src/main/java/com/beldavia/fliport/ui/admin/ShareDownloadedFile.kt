/*
 * Downloads a file item and hands the local copy to FileDownloader.shareFile, reporting the busy
 * item, progress and any error through Compose state owned by the caller.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.AdminViewModel

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.shareDownloadedFile(
    item: FileItem,
    downloadingFileId: MutableState<String?>,
    downloadProgress: MutableState<Float?>,
    context: Context,
    viewModel: AdminViewModel,
    downloadError: MutableState<String?>,
) {
    downloadingFileId.value = item.id
    // Progress starts as null for each new download until the callback reports a value.
    downloadProgress.value = null
    runCatching {
        val localFile = FileDownloader.download(context, viewModel.drive, item.driveFileId, item.ext) { progress ->
            downloadProgress.value = progress
        }
        FileDownloader.shareFile(context, localFile, item.ext)
    }.onFailure { downloadError.value = it.message }
    // Cleared after success and failure alike, because runCatching keeps the exception.
    downloadingFileId.value = null
    downloadProgress.value = null
}
