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
    f:                FileItem,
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
    downloadingFileId. value = f.id
    // Null means no fraction reported yet, until the first download callback.
    downloadProgress.  value = null
    try {
        val local = FileDownloader.download(context, viewModel.drive, f.driveFileId, f.ext) { p ->
            downloadProgress.value = p
        }
        when {
            // Images preview through a content Uri, PDFs by local file, others open externally.
            isImageFile(f.ext) -> {
                previewFile.value = f
                previewUri.value  = FileDownloader.contentUri(context, local)
            }
            isPdfFile(f.ext) -> {
                pdfFile.value      = f
                pdfLocalFile.value = local
            }
            else -> FileDownloader.openFile(context, local, f.ext)
        }
    } catch (e: Throwable) {
        // A failure without a message leaves downloadError null.
        downloadError.value = e.message
    }
    // Reached after success and after any caught failure, so the busy marker and progress never
    // outlive this call.
    downloadingFileId.value = null
    downloadProgress.value  = null
}
