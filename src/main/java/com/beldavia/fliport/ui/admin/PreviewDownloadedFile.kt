/*
 * Downloads a file item and sends the local copy to a preview chosen by its extension. Images,
 * PDFs and videos each set their own pair of state holders, and any other type is opened outside
 * the app. The busy item and progress are set before the download and cleared after it, and
 * failures go into downloadError.
 */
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

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.previewDownloadedFile(
    item: FileItem,
    downloadingFileId: MutableState<String?>,
    downloadProgress: MutableState<Float?>,
    context: Context,
    viewModel: AdminViewModel,
    previewFile: MutableState<FileItem?>,
    previewUri: MutableState<Uri?>,
    pdfFile: MutableState<FileItem?>,
    pdfLocalFile: MutableState<File?>,
    videoFile: MutableState<FileItem?>,
    videoLocalFile: MutableState<File?>,
    downloadError: MutableState<String?>,
) {
    downloadingFileId.value = item.id
    downloadProgress.value = null
    runCatching {
        val localFile = FileDownloader.download(context, viewModel.drive, item.driveFileId, item.ext) { progress ->
            downloadProgress.value = progress
        }
        when {
            isImageFile(item.ext) -> {
                previewFile.value = item
                // Images are handed over as a content URI rather than as the File itself.
                previewUri.value = FileDownloader.contentUri(context, localFile)
            }
            isPdfFile(item.ext) -> {
                pdfFile.value = item
                pdfLocalFile.value = localFile
            }
            isVideoFile(item.ext) -> {
                videoFile.value = item
                videoLocalFile.value = localFile
            }
            else -> FileDownloader.openFile(context, localFile, item.ext)
        }
    }.onFailure { downloadError.value = it.message }
    downloadingFileId.value = null
    downloadProgress.value = null
}
