/*
 * Callback form of the download-and-preview flow. Each invocation marks the file seen and launches
 * a coroutine in the given scope. That coroutine either opens a document directly or downloads the
 * file and routes it by extension to the image, PDF or video preview state, or else to an external
 * opener. All state holders are captured at construction, and progress reaches downloadProgress
 * through a DownloadProgressListener.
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

internal class StartFileDownload(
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
    private val downloadError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // While a download is in progress the call does nothing, so a second tap starts no other
        // transfer and the file is not marked seen.
        if (downloadingFileId.value != null) return
        viewModel.markFileSeen(file.id)
        scope.launch {
            // Documents skip the download, so downloadingFileId stays null and does not block
            // later taps.
            if (isDocFile(file.ext)) {
                docViewFile.value = file
                return@launch
            }
            downloadingFileId.value = file.id
            downloadProgress.value = null
            try {
                val local = FileDownloader.download(context, viewModel.drive, file.driveFileId, file.ext, DownloadProgressListener(downloadProgress))
                when {
                    isImageFile(file.ext) -> {
                        previewFile.value = file
                        // Images are previewed through a content Uri built from the downloaded
                        // File rather than through the File itself.
                        previewUri.value = FileDownloader.contentUri(context, local)
                    }
                    isPdfFile(file.ext) -> {
                        pdfFile.value = file
                        pdfLocalFile.value = local
                    }
                    isVideoFile(file.ext) -> {
                        videoFile.value = file
                        videoLocalFile.value = local
                    }
                    else -> {
                        FileDownloader.openFile(context, local, file.ext)
                    }
                }
            } catch (e: Throwable) {
                downloadError.value = e.message
            } finally {
                // Clearing the id here, even after a failure, lets the next invocation pass the
                // guard above.
                downloadingFileId.value = null
                downloadProgress.value = null
            }
        }
    }
}
