package com.beldavia.fliport.ui.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.isImageFile
import com.beldavia.fliport.ui.components.isPdfFile
import com.beldavia.fliport.ui.components.isVideoFile
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.AdminViewModel
import kotlin.coroutines.cancellation.CancellationException
import java.io.File

/**
 * Downloads a file, then either shows it in-app according to its type or hands it to an external
 * app. Without video states (the file grids have no player) a video goes to an external app.
 */
suspend fun downloadAndPreviewFile(
    file: FileItem,
    downloadingFileId: MutableState<String?>,
    fileDownloadProgress: MutableState<Float?>,
    context: Context,
    viewModel: AdminViewModel,
    previewFile: MutableState<FileItem?>,
    previewUri: MutableState<Uri?>,
    pdfFile: MutableState<FileItem?>,
    pdfLocalFile: MutableState<File?>,
    videoFile: MutableState<FileItem?>?,
    videoLocalFile: MutableState<File?>?,
    downloadError: MutableState<String?>
) {
    downloadingFileId.value = file.id
    fileDownloadProgress.value = null
    runCatching {
        val localFile = FileDownloader.download(
            context,
            viewModel.drive,
            file.driveFileId,
            file.ext,
            ReportPreviewDownloadProgress(fileDownloadProgress)
        )
        // The checks run in this order, so an extension matched by several helpers goes to the
        // first match. Images get a content URI, while PDFs and videos keep the local File.
        when {
            isImageFile(file.ext) -> {
                previewFile.value = file
                previewUri.value = FileDownloader.contentUri(context, localFile)
            }
            isPdfFile(file.ext) -> {
                pdfFile.value = file
                pdfLocalFile.value = localFile
            }
            isVideoFile(file.ext) && videoFile != null && videoLocalFile != null -> {
                videoFile.value = file
                videoLocalFile.value = localFile
            }
            else -> FileDownloader.openFile(context, localFile, file.ext)
        }
    }.onFailure { e ->
        // A cancelled download (the screen left) goes on as a cancellation, not as an error.
        if (e is CancellationException) throw e
        downloadError.value = e.message ?: "unknown error"
    }
    // Reset when the download or the preview setup throws too, though not on cancellation.
    downloadingFileId.value = null
    fileDownloadProgress.value = null
}

/** The file grids' download: [downloadAndPreviewFile] with no video player. */
suspend fun downloadFile(
    file: FileItem,
    downloadingFileId: MutableState<String?>,
    downloadProgress: MutableState<Float?>,
    context: Context,
    viewModel: AdminViewModel,
    previewFile: MutableState<FileItem?>,
    previewUri: MutableState<Uri?>,
    pdfFile: MutableState<FileItem?>,
    pdfLocalFile: MutableState<File?>,
    downloadError: MutableState<String?>
) = downloadAndPreviewFile(
    file, downloadingFileId, downloadProgress, context, viewModel,
    previewFile, previewUri, pdfFile, pdfLocalFile, null, null, downloadError
)
