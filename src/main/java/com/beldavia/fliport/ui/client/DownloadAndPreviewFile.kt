/*
 * Marks a file seen, then either hands a document file straight to the doc viewer or downloads it
 * while reporting progress. The downloaded copy is routed by extension to the image, PDF or video
 * preview state, or else to an external opener. The caller's MutableState holders are the only
 * output: setting one of them is what opens the matching view. While the download runs,
 * downloadingFileId and downloadProgress track it.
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
import kotlin.coroutines.cancellation.CancellationException
import java.io.File

internal suspend fun downloadAndPreviewFile(
    viewModel: ClientViewModel,
    file: FileItem,
    docViewFile: MutableState<FileItem?>,
    downloadingFileId: MutableState<String?>,
    downloadProgress: MutableState<Float?>,
    context: Context,
    previewFile: MutableState<FileItem?>,
    previewUri: MutableState<Uri?>,
    pdfFile: MutableState<FileItem?>,
    pdfLocalFile: MutableState<File?>,
    videoFile: MutableState<FileItem?>,
    videoLocalFile: MutableState<File?>,
    downloadError: MutableState<String?>,
) {
    viewModel.markFileSeen(file.id)
    // Document files are shown without a download, so the downloading id and progress are left
    // untouched.
    if (isDocFile(file.ext)) {
        docViewFile.value = file
        return
    }
    downloadingFileId.value = file.id
    // Cleared so a value from an earlier download does not show before the first progress
    // callback.
    downloadProgress.value = null
    try {
        val local = FileDownloader.download(context, viewModel.drive, file.driveFileId, file.ext) { p ->
            downloadProgress.value = p
        }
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
        // A cancellation goes on as one; any other failure is shown, with or without a message.
        if (e is CancellationException) throw e
        downloadError.value = e.message ?: "unknown error"
    } finally {
        // Runs on success, failure and cancellation alike, so the download indicator is cleared in
        // every case.
        downloadingFileId.value = null
        downloadProgress.value = null
    }
}
