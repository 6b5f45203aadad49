package com.beldavia.fliport.ui.client

import android.content.Context
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.ui.components.isDocFile
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File

suspend fun autoDownloadReviewFile(
    driveFileId: String,
    cachedFile: File?,
    ext: String,
    viewModel: ClientViewModel,
    context: Context,
    autoDownloadedReviewFile: MutableState<File?>,
) {
    // Auto-cache review files from 1 byte up to 10 MB.
    // All failures are silent — an error here does not surface to the user.
    if (driveFileId.isNotBlank() && cachedFile == null && !isDocFile(ext)) {
        // Metadata or download failures are swallowed here, leaving the state unset.
        runCatching {
            val meta = viewModel.drive.getFileMetadata(driveFileId).getOrThrow()
            // The range is 1 to 10,485,760 bytes; zero-byte files are excluded.
            if (meta.sizeBytes in 1L..(10L * 1024 * 1024)) {
                val downloaded = FileDownloader.download(
                    context, viewModel.drive, driveFileId, ext
                ) {}
                // Only set when the size check passes and the download succeeds.
                autoDownloadedReviewFile.value = downloaded
            }
        }
    }
}
