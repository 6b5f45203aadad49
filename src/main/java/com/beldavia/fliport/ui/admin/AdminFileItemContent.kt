/*
 * Lays out the admin file list as a two-column grid of AdminFileCard items and wires each card's
 * actions to the view model or to downloadFile. The mutable states are shared by every card, so
 * one active download, its progress, preview targets and error live in one place. Each card
 * compares its id with downloadingFileId to decide whether it shows progress.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context
import android.net.Uri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.AdminViewModel

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState holders are passed unchanged to downloadFile, so that call and this grid work
 * on the same values.
 */
internal class AdminFileItemContent(
    private val files: State<List<FileItem>>,
    private val viewModel: AdminViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val downloadingFileId: MutableState<String?>,
    private val downloadProgress: MutableState<Float?>,
    private val previewFile: MutableState<FileItem?>,
    private val previewUri: MutableState<Uri?>,
    private val pdfFile: MutableState<FileItem?>,
    private val pdfLocalFile: MutableState<File?>,
    private val downloadError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(owner: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked(2) splits the list into rows of at most two, so five files give rows of 2, 2
            // and 1.
            files.value.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { file ->
                        Box(modifier = Modifier.weight(1f)) {
                            val downloading = downloadingFileId.value == file.id
                            // Only the card whose id matches the active download gets a progress
                            // value, and every other card gets null.
                            val progress = if (downloadingFileId.value == file.id) downloadProgress.value else null
                            val setDeliverable = remember(viewModel, file) { { isDeliverable: Boolean -> viewModel.setFileDeliverable(file.id, isDeliverable) } }
                            val sendReviewReply = remember(
                                viewModel,
                                file
                            ) { { reply: String -> viewModel.updateReviewFeedbackAdminComment(file.id, reply, file.clientId, file.taskTitle) } }
                            // Only one download may run at a time
                            val startDownload = remember(
                                scope,
                                file,
                                context,
                                viewModel
                            ) { { if (downloadingFileId.value == null) scope.launch { downloadFile(file, downloadingFileId, downloadProgress, context, viewModel, previewFile, previewUri, pdfFile, pdfLocalFile, downloadError) } } }
                            // startDownload reads downloadingFileId when it is clicked, so its
                            // guard sees the current download even though that state is not a
                            // remember key.
                            AdminFileCard(file = file, isDownloading = downloading, downloadProgress = progress, onDownload = startDownload, onSetDeliverable = setDeliverable, onReviewFeedbackAdminResponse = sendReviewReply)
                        }
                    }
                    // A lone card gets an equal-weight spacer beside it, so it keeps half the row
                    // instead of stretching.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
