/*
 * Downloads one file and hands it to FileDownloader.shareFile, publishing progress and errors
 * through Compose state. execute marks the file as downloading and clears progress, then the
 * download callback pushes progress values before sharing starts.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.AdminViewModel

private class ShareFileTask(
    private val file: FileItem,
    private val downloadingFileId: MutableState<String?>,
    private val fileDownloadProgress: MutableState<Float?>,
    private val context: Context,
    private val viewModel: AdminViewModel,
    private val downloadError: MutableState<String?>
) {
    suspend fun execute() {
        downloadingFileId.value = file.id
        fileDownloadProgress.value = null
        runCatching {
            val localFile = FileDownloader.download(
                context, viewModel.drive, file.driveFileId, file.ext
            ) { fileDownloadProgress.value = it }
            FileDownloader.shareFile(context, localFile, file.ext)
        }.onFailure { downloadError.value = it.message }
        // This reset runs after both success and a caught failure, so the downloading id and
        // progress are cleared either way.
        downloadingFileId.value = null
        fileDownloadProgress.value = null
    }
}
