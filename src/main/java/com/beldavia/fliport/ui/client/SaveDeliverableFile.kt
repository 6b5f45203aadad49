package com.beldavia.fliport.ui.client

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File

suspend fun saveDeliverableFile(
    deliverableFile: FileItem,
    downloadingFileId: MutableState<String?>,
    downloadProgress: MutableState<Float?>,
    context: Context,
    viewModel: ClientViewModel,
    deliverableSaveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pendingSaveFile: MutableState<File?>,
    pendingSaveName: MutableState<String?>,
    downloadError: MutableState<String?>,
) {
    downloadingFileId.value = deliverableFile.id; downloadProgress.value = null
    // Overall guard: any throwable inside the save flow is caught and
    // surfaced via toast AND the inline "download failed" state, so the
    // user always sees an outcome.
    try {
        // An existing cached copy is reused, so no download runs and no progress is reported.
        val local = FileDownloader.cachedFile(context, deliverableFile.driveFileId, deliverableFile.ext)
            .takeIf { it.exists() }
            ?: FileDownloader.download(context, viewModel.drive, deliverableFile.driveFileId, deliverableFile.ext) { p ->
                downloadProgress.value = p
            }
        // Any dot in the name keeps it unchanged. For example, "report" with "PDF" becomes
        // "report.pdf", while "v1.2 notes" stays as is.
        val suggestedName = if ('.' in deliverableFile.name) deliverableFile.name
                            else "${deliverableFile.name}.${deliverableFile.ext.lowercase()}"
        // Set the pending file and name before launching the save picker.
        pendingSaveFile.value = local
        pendingSaveName.value = suggestedName
        // This only starts the picker and does not wait for its result. The busy state is cleared
        // right after, whatever the user picks.
        deliverableSaveLauncher.launch(suggestedName)
    } catch (e: Throwable) {
        downloadError.value = e.message ?: "Download failed"
        Toast.makeText(context, "Download failed: ${e.message ?: "unknown error"}", Toast.LENGTH_LONG).show()
    }
    downloadingFileId.value = null; downloadProgress.value = null
}
