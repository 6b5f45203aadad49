/*
 * Routes a deliverable by extension: doc files go straight to the doc viewer state with no
 * download, and all others are downloaded with progress written to shared Compose state. The
 * download then goes to the image, PDF or video viewer state, or is opened externally. The caller
 * owns every MutableState and reads them to draw busy, progress, viewers and errors, while
 * downloadingFileId marks the busy item until the end.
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

suspend fun openDeliverableFile(
    deliverableFile: FileItem,
    docViewFile: MutableState<FileItem?>,
    downloadingFileId: MutableState<String?>,
    downloadProgress: MutableState<Float?>,
    context: Context,
    viewModel: ClientViewModel,
    previewFile: MutableState<FileItem?>,
    previewUri: MutableState<Uri?>,
    pdfFile: MutableState<FileItem?>,
    pdfLocalFile: MutableState<File?>,
    videoFile: MutableState<FileItem?>,
    videoLocalFile: MutableState<File?>,
    downloadError: MutableState<String?>,
) {
    // The early return skips the busy and progress state entirely for doc files.
    if (isDocFile(deliverableFile.ext)) {
        docViewFile.value = deliverableFile
        return
    }
    // Progress is reset to null before the download so no stale value from an earlier file shows.
    downloadingFileId.value = deliverableFile.id; downloadProgress.value = null
    try {
        val local = FileDownloader.download(context, viewModel.drive, deliverableFile.driveFileId, deliverableFile.ext) {
            p -> downloadProgress.value = p
        }
        when {
            // The first matching check wins, so an extension that passes several tests goes to the
            // earliest viewer.
            isImageFile(deliverableFile.ext) -> {
                previewFile.value = deliverableFile
                previewUri.value = FileDownloader.contentUri(context, local)
            }
            isPdfFile(deliverableFile.ext) -> { pdfFile.value = deliverableFile; pdfLocalFile.value = local }
            isVideoFile(deliverableFile.ext) -> { videoFile.value = deliverableFile; videoLocalFile.value = local }
            else -> FileDownloader.openFile(context, local, deliverableFile.ext)
        }
    } catch (e: Throwable) {
        // A cancellation (the screen closed) goes on as one, and is not shown as an error.
        if (e is CancellationException) throw e
        // An exception with no message still gives a non-null error text.
        downloadError.value = e.message ?: "unknown error"
    }
    // Reached after success or a caught failure, so the busy state is cleared.
    downloadingFileId.value = null; downloadProgress.value = null
}
