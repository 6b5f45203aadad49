/*
 * Renders the file section of an admin dashboard inside a lazy list item: an optional horizontal
 * row of client filter chips, then the files, filtered by the chosen client, laid out two cards
 * per row. All shared UI state comes in as MutableState holders owned by the caller, so reading
 * them here makes the item recompose when the filter, download id or progress changes. Card
 * callbacks either call the view model directly or launch downloadFile in the given scope, passing
 * it the same download, preview, PDF and error holders so it can report back through them.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.AdminViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The admin dashboard's files item: the client filter row and the two-column file grid. */
internal class AdminDashboardFilesItem(
    private val dashboardFiles: List<FileItem>,
    private val clientIdToName: Map<String, String>,
    private val fileClientFilter: MutableState<String?>,
    private val viewModel: AdminViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val downloadingFileId: MutableState<String?>,
    private val downloadProgress: MutableState<Float?>,
    private val previewFile: MutableState<FileItem?>,
    private val previewUri: MutableState<Uri?>,
    private val pdfFile: MutableState<FileItem?>,
    private val pdfLocalFile: MutableState<File?>,
    private val downloadError: MutableState<String?>
) {
    /**
     * Declared as an operator extension on LazyItemScope so the instance can be called like a
     * function inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Blank ids are dropped before distinct, so ["a", "", "a", "b"] becomes ["a", "b"], a size
        // of 2, and the row is shown.
        val uniqueClientIds = dashboardFiles.map { it.clientId }.filter { it.isNotBlank() }.distinct()
        // The client filter row appears only when more than one distinct non-blank clientId is
        // present, so blank ids never count, or while a filter is still set, so it can be cleared.
        if (uniqueClientIds.size > 1 || fileClientFilter.value != null) {
            // Keyed on the id list and the name map, so the chip row's content lambda is rebuilt
            // only when one of them changes; the selected filter is read through the shared holder
            // rather than captured as a value.
            val rowContent = remember<LazyListScope.() -> Unit>(uniqueClientIds, clientIdToName) {
                {
                    item {
                        // The all-clients chip is always the first entry, ahead of one chip per
                        // client id in uniqueClientIds order.
                        AllClientsFilterChip(
                            filter = fileClientFilter,
                            modifier = Modifier
                        )
                    }
                    // With a null key, the chips are identified by position, and
                    // ClientFilterChipItems supplies the content for each index.
                    items(
                        count = uniqueClientIds.size,
                        key = null,
                        contentType = { null },
                        itemContent = ClientFilterChipItems(uniqueClientIds, clientIdToName, fileClientFilter)
                    )
                }
            }
            LazyRow(
                contentPadding = PaddingValues(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = rowContent
            )
        }
        val displayFiles = if (fileClientFilter.value != null)
            // Matching is by exact clientId, so a filter whose client has no files left leaves the
            // grid empty while the chip row stays visible.
            dashboardFiles.filter { it.clientId == fileClientFilter.value }
        else dashboardFiles
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Splits the list into pairs, so five files give rows of 2, 2 and 1.
            displayFiles.chunked(2).forEach { rowFiles ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    rowFiles.forEach { f ->
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Only the card whose id equals downloadingFileId is marked as
                            // downloading and gets the progress value; every other card gets null,
                            // and a clientId missing from the map shows an empty name.
                            AdminFileCard(
                                file = f,
                                isDownloading = downloadingFileId.value == f.id,
                                downloadProgress = if (downloadingFileId.value == f.id)
                                    downloadProgress.value else null,
                                clientName = clientIdToName[f.clientId] ?: "",
                                onSetDeliverable = remember(viewModel, f) {
                                    { isDeliverable -> viewModel.setFileDeliverable(f.id, isDeliverable) }
                                },
                                onReviewFeedbackAdminResponse = remember(viewModel, f) {
                                    { reply -> viewModel.updateReviewFeedbackAdminComment(f.id, reply, f.clientId, f.taskTitle) }
                                },
                                onDownload = remember(scope, f, context, viewModel) {
                                    {
                                        // A tap starts a download only while no file id is
                                        // recorded as downloading; a tap during an active download
                                        // does nothing.
                                        if (downloadingFileId.value == null) {
                                            scope.launch {
                                                downloadFile(
                                                    file = f,
                                                    downloadingFileId = downloadingFileId,
                                                    downloadProgress = downloadProgress,
                                                    context = context,
                                                    viewModel = viewModel,
                                                    previewFile = previewFile,
                                                    previewUri = previewUri,
                                                    pdfFile = pdfFile,
                                                    pdfLocalFile = pdfLocalFile,
                                                    downloadError = downloadError,
                                                )
                                            }
                                        }
                                    }
                                }
                            )
                        }
                    }
                    // A lone card in the last row keeps half the width, because this spacer takes
                    // the second weighted slot.
                    if (rowFiles.size == 1)
                        Spacer(Modifier.weight(1f))
                }
                // Adds a 10 dp gap after every row, including the last one.
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}
