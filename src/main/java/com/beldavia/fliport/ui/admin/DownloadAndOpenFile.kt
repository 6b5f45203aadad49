package com.beldavia.fliport.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.AdminViewModel
import kotlin.coroutines.cancellation.CancellationException

suspend fun downloadAndOpenFile(
    file: FileItem,
    downloadingFileId: MutableState<String?>,
    fileDownloadProgress: MutableState<Float?>,
    context: Context,
    viewModel: AdminViewModel,
    downloadError: MutableState<String?>
) {
    // Set before the download so click handlers ignore further clicks. Progress stays null until
    // the first report.
    downloadingFileId.value = file.id
    fileDownloadProgress.value = null
    runCatching {
        val localFile = FileDownloader.download(
            context,
            viewModel.drive,
            file.driveFileId,
            file.ext,
            ReportFileDownloadProgress(fileDownloadProgress)
        )
        FileDownloader.openFile(context, localFile, file.ext)
    }.onFailure { e ->
        // A cancelled download (the screen left) goes on as a cancellation, not as an error.
        if (e is CancellationException) throw e
        downloadError.value = e.message ?: "unknown error"
    }
    // Reached after both success and failure, because runCatching keeps exceptions other than a
    // cancellation from escaping.
    downloadingFileId.value = null
    fileDownloadProgress.value = null
}
