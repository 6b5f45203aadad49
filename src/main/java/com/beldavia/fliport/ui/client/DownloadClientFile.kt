/*
 * Downloads a Drive file while publishing its id and progress to Compose state, then routes the
 * local copy by extension: images go to a preview URI, PDFs to the PDF viewer state, and anything
 * else to an external opener. Failures are caught and stored in downloadError.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.isImageFile
import com.beldavia.fliport.ui.components.isPdfFile
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File

private suspend fun downloadClientFile(
    file:              FileItem,
    downloadingFileId: MutableState<String?>,
    downloadProgress:  MutableState<Float?>,
    context:           Context,
    viewModel:         ClientViewModel,
    previewFile:       MutableState<FileItem?>,
    previewUri:        MutableState<Uri?>,
    pdfFile:           MutableState<FileItem?>,
    pdfLocalFile:      MutableState<File?>,
    downloadError:     MutableState<String?>
) {
    downloadingFileId. value = file.id
    // Reset so the last file's progress is not shown before this download's first callback.
    downloadProgress.  value = null
    try {
        val local = FileDownloader.download(context, viewModel.drive, file.driveFileId, file.ext) { p ->
            downloadProgress.value = p
        }
        when {
            isImageFile(file.ext) -> {
                previewFile.value = file
                previewUri.value  = FileDownloader.contentUri(context, local)
            }
            isPdfFile(file.ext) -> {
                pdfFile.value      = file
                pdfLocalFile.value = local
            }
            else -> FileDownloader.openFile(context, local, file.ext)
        }
    } catch (e: Throwable) {
        // A throwable with no message leaves downloadError null.
        downloadError.value = e.message
    }
    // Reached after both success and a caught failure, so the in-progress markers are always
    // cleared.
    downloadingFileId.value = null
    downloadProgress.value  = null
}
