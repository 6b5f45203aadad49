/*
 * Click handler that downloads a file and hands it to an external app, with no in-app preview. A
 * click is dropped while downloadingFileId holds any id, because every handler given that state
 * shares it.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.AdminViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StartDownloadOnClick(
    private val scope: CoroutineScope,
    private val downloadingFileId: MutableState<String?>,
    private val file: FileItem,
    private val fileDownloadProgress: MutableState<Float?>,
    private val context: Context,
    private val viewModel: AdminViewModel,
    private val downloadError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Ignore clicks while another download is running
        if (downloadingFileId.value != null) {
            return
        }
        // downloadAndOpenFile sets and clears downloadingFileId itself, so the guard above lifts
        // once this coroutine ends.
        scope.launch {
            downloadAndOpenFile(
                file,
                downloadingFileId,
                fileDownloadProgress,
                context,
                viewModel,
                downloadError
            )
        }
    }
}
