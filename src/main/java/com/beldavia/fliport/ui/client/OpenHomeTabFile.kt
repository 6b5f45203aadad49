/*
 * Opens a file picked in the client home tab. Documents go straight to a viewer state; other files
 * are downloaded first, then routed by extension into image, PDF or video preview state or handed
 * to an external opener. The MutableState parameters are shared screen state, and
 * downloadingFileId with downloadProgress track the running download.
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

internal suspend fun openHomeTabFile(
    file: FileItem,
    context: Context,
    viewModel: ClientViewModel,
    docViewFile: MutableState<FileItem?>,
    downloadingFileId: MutableState<String?>,
    downloadProgress: MutableState<Float?>,
    previewFile: MutableState<FileItem?>,
    previewUri: MutableState<Uri?>,
    pdfFile: MutableState<FileItem?>,
    pdfLocalFile: MutableState<File?>,
    videoFile: MutableState<FileItem?>,
    videoLocalFile: MutableState<File?>,
    downloadError: MutableState<String?>
) {
    // Document files skip the download, so the progress state is left untouched.
    if (isDocFile(file.ext)) { docViewFile.value = file; return }
    downloadingFileId.value = file.id
    // Cleared so progress from an earlier download is not shown before the first callback.
    downloadProgress.value  = null
    try {
        val localFile = FileDownloader.download(
            context      = context,
            driveService = viewModel.drive,
            driveFileId  = file.driveFileId,
            ext          = file.ext,
            onProgress   = { p -> downloadProgress.value = p }
        )
        when {
            isImageFile(file.ext) -> { previewFile.value = file; previewUri.value = FileDownloader.contentUri(context, localFile) }
            isPdfFile(file.ext)   -> { pdfFile.value     = file; pdfLocalFile.value = localFile }
            isVideoFile(file.ext) -> { videoFile.value   = file; videoLocalFile.value = localFile }
            else               -> FileDownloader.openFile(context, localFile, file.ext)
        }
    } catch (e: Throwable) {
        // A cancellation (the home tab left) goes on as one, and is not shown as an error.
        if (e is CancellationException) throw e
        // Other failures only record a message, and the resets below still run.
        downloadError.value = e.message ?: "unknown error"
    }
    // Reached after success or a recorded failure; a cancellation skips these resets.
    downloadingFileId.value = null
    downloadProgress.value  = null
}
