/*
 * Wraps the download-and-open flow in a no-argument function object, so it can be handed around as
 * a plain callback. Each invoke checks the shared downloadingFileId state and marks the file seen.
 * It then launches the work in the given scope, with the same branching by extension as
 * downloadAndOpen. On failure, downloadError receives the exception's message as is.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.isDocFile
import com.beldavia.fliport.ui.components.isImageFile
import com.beldavia.fliport.ui.components.isPdfFile
import com.beldavia.fliport.ui.components.isVideoFile
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Marks the file seen and opens it, unless another download is still running
internal class DownloadFileAction(
    private val viewModel: ClientViewModel,
    private val file: FileItem,
    private val scope: CoroutineScope,
    private val downloadingFileId: MutableState<String?>,
    private val docViewFile: MutableState<FileItem?>,
    private val downloadProgress: MutableState<Float?>,
    private val context: Context,
    private val previewFile: MutableState<FileItem?>,
    private val previewUri: MutableState<Uri?>,
    private val pdfFile: MutableState<FileItem?>,
    private val pdfLocalFile: MutableState<File?>,
    private val videoFile: MutableState<FileItem?>,
    private val videoLocalFile: MutableState<File?>,
    private val downloadError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A non-null id means a download is in progress, so the call returns without even marking
        // the file seen.
        if (downloadingFileId.value != null) return
        viewModel.markFileSeen(file.id)
        scope.launch {
            // Documents open at once and never set downloadingFileId, so they never block later
            // invocations.
            if (isDocFile(file.ext)) { docViewFile.value = file; return@launch }
            downloadingFileId.value = file.id
            downloadProgress.value = null
            runCatching {
                // Each progress value reported by the downloader is written straight into the
                // shared state.
                val local = FileDownloader.download(context, viewModel.drive, file.driveFileId, file.ext) { downloadProgress.value = it }
                when {
                    isImageFile(file.ext) -> { previewFile.value = file; previewUri.value = FileDownloader.contentUri(context, local) }
                    isPdfFile(file.ext) -> { pdfFile.value = file; pdfLocalFile.value = local }
                    isVideoFile(file.ext) -> { videoFile.value = file; videoLocalFile.value = local }
                    else -> FileDownloader.openFile(context, local, file.ext)
                }
            }.onFailure { downloadError.value = it.message }
            // Cleared after both success and failure, so the next invoke is accepted again.
            downloadingFileId.value = null
            downloadProgress.value = null
        }
    }
}
