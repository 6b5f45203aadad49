/*
 * Downloads one inbox attachment to a local file, then either stores it in video playback state or
 * opens it at once in a viewer. While the download runs, the attachment's id is published as the
 * one being downloaded.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.isVideoFile
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.ClientViewModel
import kotlin.coroutines.cancellation.CancellationException

import java.io.File

suspend fun downloadInboxAttachment(
    fileId: String,
    downloadingAttachmentId: MutableState<String?>,
    context: Context,
    viewModel: ClientViewModel,
    ext: String,
    fileName: String,
    attachmentVideoFile: MutableState<FileItem?>,
    attachmentVideoLocalFile: MutableState<File?>
) {
    // Set before the download starts so the UI can mark this attachment as busy.
    downloadingAttachmentId.value = fileId
    try {
        val file = FileDownloader.download(context, viewModel.drive, fileId, ext)
        // Videos are not opened here: the item, keyed by the Drive id, and its local file go to
        // state the caller reads for playback.
        if (isVideoFile(ext)) {
            attachmentVideoFile.value = FileItem(fileId, fileName, ext, driveFileId = fileId)
            attachmentVideoLocalFile.value = file
        } else {
            FileDownloader.openFile(context, file, ext)
        }
    } catch (e: Throwable) {
        // A cancellation goes on as one; any other failure is told in a toast. The downloading
        // marker is cleared below either way.
        if (e is CancellationException) throw e
        Toast.makeText(context, "Download failed: ${e.message ?: "unknown error"}", Toast.LENGTH_LONG).show()
    }
    // Reached after a success or a non-cancellation failure.
    downloadingAttachmentId.value = null
}
