/*
 * Renders the admin home tab's recent files inside a lazy list item, with an optional row of
 * client filter chips above a two-column grid of file cards. All UI state it reads or writes is
 * held in MutableState objects owned by the caller: the client filter, download progress and
 * error, and the preview targets. It shares these with the chips and with the helpers it launches.
 * Card callbacks either call AdminViewModel directly or launch download helpers on the caller's
 * scope. Opening and sharing do nothing while any download is in progress, because both check
 * downloadingFileId first.
 */
package com.beldavia.fliport.ui.admin

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.isDocFile
import com.beldavia.fliport.ui.components.isInAppMediaEnabled
import com.beldavia.fliport.viewmodel.AdminViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

@Composable
fun LazyItemScope.AdminHomeTabContent(
    recentFiles: List<FileItem>,
    clientIdToName: Map<String, String>,
    fileClientFilter: MutableState<String?>,
    viewModel: AdminViewModel,
    scope: CoroutineScope,
    downloadingFileId: MutableState<String?>,
    downloadProgress: MutableState<Float?>,
    downloadError: MutableState<String?>,
    docViewFile: MutableState<FileItem?>,
    previewFile: MutableState<FileItem?>,
    previewUri: MutableState<Uri?>,
    pdfFile: MutableState<FileItem?>,
    pdfLocalFile: MutableState<File?>,
    videoFile: MutableState<FileItem?>,
    videoLocalFile: MutableState<File?>,
) {
    // Blank ids are dropped, so files without a client never get a chip. distinct keeps first-seen
    // order, so ids [a, "", b, a] give chips a, b.
    val uniqueClientIds = recentFiles.map { it.clientId }.filter { it.isNotBlank() }.distinct()
    // With one client or none, filtering has nothing to choose between, so the chip row is hidden,
    // unless a filter is still set: its "All" chip clears it.
    if (uniqueClientIds.size > 1 || fileClientFilter.value != null) {
        LazyRow(
            contentPadding        = PaddingValues(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { AllClientsFilterChip(filter = fileClientFilter) }
            // Each chip receives the shared filter state and the id-to-name map.
            items(uniqueClientIds) { clientId ->
                ClientFilterChip(clientId, clientIdToName, fileClientFilter)
            }
        }
    }
    // If the filter names a client that no longer appears in recentFiles, the grid is empty. The
    // chip row stays visible in that case, because the filter is still non-null.
    val displayFiles = if (fileClientFilter.value != null) recentFiles.filter { it.clientId == fileClientFilter.value }
    else recentFiles
    // The context is a remember key below, so the callbacks are rebuilt if it changes.
    val ctx = LocalContext.current

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked(2) pairs the files in order, so 5 files give rows of 2, 2 and 1.
        displayFiles.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { f ->
                    val clientName = clientIdToName[f.clientId] ?: ""
                    // Equal weights split the row width evenly between the two cards.
                    Box(Modifier.weight(1f)) {
                        // Only the card whose id matches downloadingFileId gets a progress value;
                        // every other card gets null.
                        AdminFileCard(
                            file        = f,
                            isDownloading = downloadingFileId.value == f.id,
                            downloadProgress = if (downloadingFileId.value == f.id) downloadProgress.value else null,
                            clientName  = clientName,
                            onDelete    = remember(viewModel, f) { { viewModel.deleteFile(f.id) } },
                            onDownload  =
                                remember(
                                    scope,
                                    f,
                                    ctx,
                                    viewModel,
                                ) {
                                    // The MutableState holders are not remember keys. The
                                    // callbacks read .value when invoked, so they see current
                                    // values as long as the caller keeps passing the same holders.
                                    StartDownloadAction(scope, downloadingFileId, f, downloadProgress, ctx, viewModel, downloadError)
                                },
                            onView      =
                                remember(
                                    scope,
                                    f,
                                    ctx,
                                    viewModel,
                                ) {
                                    { if (downloadingFileId.value == null) scope.launch { shareDownloadedFile(f, downloadingFileId, downloadProgress, ctx, viewModel, downloadError) } }
                                },
                            onSetDeliverable =
                                remember(viewModel, f) {
                                    { isDeliverable -> viewModel.setFileDeliverable(f.id, isDeliverable) }
                                },
                            onReviewFeedbackAdminResponse =
                                remember(viewModel, f) {
                                    { reply -> viewModel.updateReviewFeedbackAdminComment(f.id, reply, f.clientId, f.taskTitle) }
                                },
                            onOpen          =
                                remember(viewModel, f, ctx, scope) {
                                    {
                                        // A download of any file blocks opening. The tap is
                                        // ignored entirely, and the file is not even marked seen.
                                        if (downloadingFileId.value == null) {
                                            // The file is marked seen before an open path is
                                            // chosen, so this happens even if the later download
                                            // fails.
                                            viewModel.markFileSeen(f.id)
                                            // With in-app media disabled, every file, documents
                                            // included, goes to downloadAndOpenFile.
                                            if (!isInAppMediaEnabled(ctx)) {
                                                scope.launch { downloadAndOpenFile(f, downloadingFileId, downloadProgress, ctx, viewModel, downloadError) }
                                            } else if (isDocFile(f.ext)) {
                                                // Documents only set docViewFile; no download is
                                                // started from here.
                                                docViewFile.value = f
                                            } else {
                                                scope.launch {
                                                    // Any other file gets the image, PDF and video state
                                                    // holders along with the download state.
                                                    downloadAndPreviewFile(
                                                        f, downloadingFileId, downloadProgress, ctx, viewModel,
                                                        previewFile, previewUri, pdfFile, pdfLocalFile,
                                                        videoFile, videoLocalFile, downloadError,
                                                    )
                                                }
                                            }
                                        }
                                    }
                                },
                        )
                    }
                }
                // A spacer with the same weight keeps a lone last card at half width instead of
                // letting it fill the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
