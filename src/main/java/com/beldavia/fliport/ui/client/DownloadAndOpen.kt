/*
 * Marks a file seen, then either shows a document directly or downloads the file and hands the
 * local copy to the viewer state that matches its extension. The caller's Compose state holders
 * are written in place. downloadingFileId and downloadProgress track the running download. On
 * success one image, PDF or video pair is filled, or the file is opened externally; on failure
 * downloadError is set. As a suspend function it must be called from a coroutine.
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

suspend fun downloadAndOpen(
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
    downloadError: MutableState<String?>
) {
    viewModel.markFileSeen(file.id)
    // Documents skip the download and leave the progress state untouched.
    if (isDocFile(file.ext)) {
        docViewFile.value = file
        return
    }
    downloadingFileId.value = file.id
    // Clears progress left by an earlier download until the callback reports a value.
    downloadProgress.value = null
    runCatching {
        val local = FileDownloader.download(context, viewModel.drive, file.driveFileId, file.ext) { downloadProgress.value = it }
        when {
            // Images get a content URI built from the file, while PDFs and videos keep the local
            // File itself.
            isImageFile(file.ext) -> { previewFile.value = file; previewUri.value = FileDownloader.contentUri(context, local) }
            isPdfFile(file.ext) -> { pdfFile.value = file; pdfLocalFile.value = local }
            isVideoFile(file.ext) -> { videoFile.value = file; videoLocalFile.value = local }
            else -> FileDownloader.openFile(context, local, file.ext)
        }
    }.onFailure {
        // A cancellation goes on as one, and is not shown as an error.
        if (it is CancellationException) throw it
        downloadError.value = it.message ?: "unknown error"
    }
    // Runs after success and any other failure, because runCatching swallows the exception.
    downloadingFileId.value = null
    downloadProgress.value = null
}
