/*
 * Handles a tap on a file row as a zero-argument callback. It marks the file seen, then downloads
 * it through FileDownloader on the given scope. The busy file id, progress and error are
 * MutableState holders shared with the calling UI. If in-app media is off, the file is always
 * opened externally. Otherwise, documents go straight to docViewFile, and other files fill their
 * viewer states after downloading.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.isDocFile
import com.beldavia.fliport.ui.components.isImageFile
import com.beldavia.fliport.ui.components.isInAppMediaEnabled
import com.beldavia.fliport.ui.components.isPdfFile
import com.beldavia.fliport.ui.components.isVideoFile
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FilesTabDownloadClick(
    private val viewModel: ClientViewModel,
    private val file: FileItem,
    private val context: Context,
    private val scope: CoroutineScope,
    private val downloadingFileId: MutableState<String?>,
    private val downloadProgress: MutableState<Float?>,
    private val downloadError: MutableState<String?>,
    private val docViewFile: MutableState<FileItem?>,
    private val previewFile: MutableState<FileItem?>,
    private val previewUri: MutableState<Uri?>,
    private val pdfFile: MutableState<FileItem?>,
    private val pdfLocalFile: MutableState<File?>,
    private val videoFile: MutableState<FileItem?>,
    private val videoLocalFile: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        // Only one download runs at a time. A tap while any file id is set is ignored, and that
        // file is not marked seen.
        if (downloadingFileId.value != null) return
        viewModel.markFileSeen(file.id)
        if (!isInAppMediaEnabled(context)) {
            scope.launch {
                downloadingFileId.value = file.id
                // Reset so a value from an earlier download is not shown before the first progress
                // callback.
                downloadProgress.value = null
                try {
                    val local = FileDownloader.download(context, viewModel.drive, file.driveFileId, file.ext) { p -> downloadProgress.value = p }
                    FileDownloader.openFile(context, local, file.ext)
                } catch (e: Throwable) {
                    // A failure in either the download or openFile becomes the error message. The
                    // busy state below is still cleared.
                    downloadError.value = e.message
                }
                // Cleared after success or failure, so the guard at the top accepts the next tap.
                downloadingFileId.value = null
                downloadProgress.value = null
            }
            return
        }
        scope.launch {
            // Documents are handed off through docViewFile without a download, so the busy and
            // progress states stay untouched.
            if (isDocFile(file.ext)) {
                docViewFile.value = file
                return@launch
            }
            downloadingFileId.value = file.id
            downloadProgress.value = null
            try {
                val local = FileDownloader.download(context, viewModel.drive, file.driveFileId, file.ext) { p -> downloadProgress.value = p }
                when {
                    isImageFile(file.ext) -> {
                        previewFile.value = file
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
                    else -> FileDownloader.openFile(context, local, file.ext)
                }
            } catch (e: Throwable) {
                downloadError.value = e.message
            }
            downloadingFileId.value = null
            downloadProgress.value = null
        }
    }
}
