/*
 * Acts as a no-argument callback that launches a coroutine in the given scope, but only when
 * downloadingFileId is empty. The coroutine fetches the file and saves it through
 * FileDownloader.saveToDownloads. Progress reaches fileDownloadProgress through the download
 * callback, and a failure's message goes to downloadError.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.AdminViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartDownloadAction(
    private val scope: CoroutineScope,
    private val downloadingFileId: MutableState<String?>,
    private val file: FileItem,
    private val fileDownloadProgress: MutableState<Float?>,
    private val context: Context,
    private val viewModel: AdminViewModel,
    private val downloadError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Only one download runs at a time
        if (downloadingFileId.value == null) {
            scope.launch {
                downloadingFileId.value = file.id
                fileDownloadProgress.value = null
                runCatching {
                    val localFile = FileDownloader.download(
                        context, viewModel.drive, file.driveFileId, file.ext
                    ) { fileDownloadProgress.value = it }
                    FileDownloader.saveToDownloads(context, localFile, file.name, file.ext)
                }.onFailure { downloadError.value = it.message }
                // This runs after both success and a caught failure, clearing the state so that
                // the guard in invoke lets the next download start.
                downloadingFileId.value = null
                fileDownloadProgress.value = null
            }
        }
    }
}
