/*
 * Lists the client's files in two tabs, all files and those awaiting the client's approval, from
 * state the view model streams, and lets the client approve, reject or open each one. Both ways of
 * opening a file, a tap on Open and Open in the long-press menu, run the same steps: check the
 * lock and the single-download gate, download through FileDownloader with live progress, then pick
 * where to show the file by its extension. Images go to the preview sheet, PDFs to the viewer
 * sheet and anything else to FileDownloader.openFile. The sheets, the menu and the error snackbar
 * are drawn after the Scaffold, each only while its remembered state is non-null.
 */
package com.beldavia.fliport.ui.client

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.FileExtBadge
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.ImagePreviewSheet
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.components.PdfViewerSheet
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.components.isImageFile
import com.beldavia.fliport.ui.components.isPdfFile
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ClientFilesScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val files           by viewModel.files.collectAsState()
    val currentUser     by viewModel.currentUser.collectAsState()
    val userInitialized by viewModel.userInitialized.collectAsState()
    // Loading follows only the user flag, so a list that arrives early still shows beneath the
    // placeholders.
    val isLoading       = !userInitialized
    // Index 0 is the all-files tab; any other index shows the pending list.
    val selectedTab     = remember { mutableIntStateOf(0) }
    // The image sheet opens when this is non-null; the URI beside it may still be null when the
    // sheet appears.
    val previewFile     = remember { mutableStateOf<FileItem?>(null) }
    val previewUri      = remember { mutableStateOf<Uri?>(null) }
    // The PDF sheet needs both this item and its downloaded file, so both are set together and
    // cleared together.
    val pdfFile         = remember { mutableStateOf<FileItem?>(null) }
    val pdfLocalFile    = remember { mutableStateOf<File?>(null) }
    // Holds the id of the one file being downloaded; while it is non-null, every open request from
    // a card or the menu returns at once.
    val downloadingFileId  = remember { mutableStateOf<String?>(null) }
    // Null means no progress has been reported yet, so the card draws an empty ring and no
    // percentage.
    val downloadProgress   = remember { mutableStateOf<Float?>(null) }
    // A non-null message shows the snackbar until the timer below clears it.
    val downloadError      = remember { mutableStateOf<String?>(null) }
    val context         = LocalContext.current
    val scope           = rememberCoroutineScope()
    // The file that was long-pressed; the context menu exists only while this is set.
    val fileMenu = remember { mutableStateOf<FileItem?>(null) }

    // The label counts with the same test as pendingFiles below, so three files with two pending
    // approvals give "Pending (2)".
    val tabs = listOf(
        "All Files",
        "Pending (" + files.count { it.requiresApproval && it.approvalStatus == FileApprovalStatus.PENDING }.toString() + ")"
    )

    val pendingFiles = files.filter { it.requiresApproval && it.approvalStatus == FileApprovalStatus.PENDING }
    // The tab index picks which list the LazyColumn shows.
    val displayFiles = if (selectedTab.intValue != 0) pendingFiles else files

    Scaffold(
        topBar = { FlipportTopBar(title = "Files", onBack = onBack) },
        containerColor = pageBg,
    ) { pad ->
        Column(modifier = Modifier.padding(pad)) {
            TabRow(selectedTabIndex = selectedTab.intValue, containerColor = surface, contentColor = orange) {
                tabs.forEachIndexed { i, title ->
                    Tab(selected = selectedTab.intValue == i, onClick = { selectedTab.intValue = i },
                        text = { Text(title, fontSize = 13.sp,
                            fontWeight = if (selectedTab.intValue == i) FontWeight.Bold else FontWeight.Normal) })
                }
            }
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (isLoading) {
                    // Five fixed rows stand in while the user is not yet initialised.
                    items(5) { LoadingItem() }
                } else if (displayFiles.isEmpty()) {
                    item {
                        // The message depends only on the tab, so the pending tab says "No pending
                        // files" even when the full list is empty too.
                        val msg = when (selectedTab.intValue) {
                            1 -> "No pending files"
                            else -> "No files yet"
                        }
                        Text(msg, color = inkMute, fontSize = 14.sp,
                            modifier = Modifier.padding(top = 40.dp).fillMaxWidth(), textAlign = TextAlign.Center)
                    }
                }
                // This runs in every state, including while loading, so any files already present
                // follow the placeholders; an empty list adds nothing. A file is locked only when
                // it is a deliverable and the client still has an amount remaining; a null user
                // leaves it open.
                items(displayFiles) { file ->
                    // Deliverables stay locked while the client still owes a payment
                    val hasOutstandingBalance = file.isDeliverable &&
                        (currentUser?.amountRemaining ?: 0.0) > 0.0
                    // Only the card whose id matches the download gets the spinner and progress;
                    // every other card gets false and null.
                    ClientFileCard(
                        file                 = file,
                        isDownloading        = downloadingFileId.value == file.id,
                        downloadProgress     = if (downloadingFileId.value == file.id) downloadProgress.value else null,
                        hasOutstandingBalance = hasOutstandingBalance,
                        onApprove = ApproveFileAction(viewModel, file),
                        onReject  = RejectFileAction(viewModel, file),
                        onOpen = {
                            if (hasOutstandingBalance) return@ClientFileCard
                            if (downloadingFileId.value != null) return@ClientFileCard
                            scope.launch {
                                // Setting the id first disables this card's button and blocks
                                // every other open until the reset below.
                                downloadingFileId.value = file.id
                                // Clears any progress left over from an earlier download.
                                downloadProgress.value  = null
                                // Failures from both the download and the open step end up here.
                                // Their message feeds the snackbar, "unknown error" when it has
                                // none.
                                runCatching {
                                    // onProgress writes each report into state, which redraws the
                                    // ring and the percentage on this card.
                                    val localFile = FileDownloader.download(
                                        context      = context,
                                        driveService = viewModel.drive,
                                        driveFileId  = file.driveFileId,
                                        ext          = file.ext,
                                        onProgress   = { downloadProgress.value = it },
                                    )
                                    // Images are checked first, then PDFs; anything else is handed
                                    // to FileDownloader.openFile.
                                    when {
                                        isImageFile(file.ext) -> {
                                            previewFile.value = file
                                            // The sheet is given a content URI built from the
                                            // local file rather than the file itself.
                                            previewUri.value  = FileDownloader.contentUri(context, localFile)
                                        }
                                        isPdfFile(file.ext) -> {
                                            pdfFile.value      = file
                                            pdfLocalFile.value = localFile
                                        }
                                        else -> FileDownloader.openFile(context, localFile, file.ext)
                                    }
                                }.onFailure { downloadError.value = it.message ?: "unknown error" }
                                // These resets run after success and after a caught failure alike,
                                // which reopens the gate for the next download.
                                downloadingFileId.value = null
                                downloadProgress.value  = null
                            }
                        },
                        onLongClick = { fileMenu.value = file },
                    )
                }
            }
        }
    }

    // The menu's Open closes the menu first, then runs the same lock test, gate and download steps
    // as a card's Open.
    fileMenu.value?.let { target ->
        ClientFileContextMenu(
            file = target,
            drive = viewModel.drive,
            onDismiss = { fileMenu.value = null },
            onOpen = {
                fileMenu.value = null
                // Deliverables stay locked while the client still owes a payment
                val locked = target.isDeliverable &&
                    (currentUser?.amountRemaining ?: 0.0) > 0.0
                if (locked) return@ClientFileContextMenu
                if (downloadingFileId.value != null) return@ClientFileContextMenu
                scope.launch {
                    downloadingFileId.value = target.id
                    downloadProgress.value = null
                    // Unlike the card path, a failure with no message sets null here, so no
                    // snackbar appears.
                    runCatching {
                        val localFile = FileDownloader.download(
                            context = context,
                            driveService = viewModel.drive,
                            driveFileId = target.driveFileId,
                            ext = target.ext,
                            onProgress = { downloadProgress.value = it },
                        )
                        when {
                            isImageFile(target.ext) -> {
                                previewFile.value = target
                                previewUri.value = FileDownloader.contentUri(context, localFile)
                            }
                            isPdfFile(target.ext) -> {
                                pdfFile.value = target
                                pdfLocalFile.value = localFile
                            }
                            else -> FileDownloader.openFile(context, localFile, target.ext)
                        }
                    }.onFailure { downloadError.value = it.message }
                    // Clears the gate whether the download succeeded or failed.
                    downloadingFileId.value = null
                    downloadProgress.value = null
                }
            },
        )
    }

    // Closing clears both the item and the URI, so a later image never opens with a stale URI.
    previewFile.value?.let { file ->
        ImagePreviewSheet(
            item    = file,
            onClose = { previewFile.value = null; previewUri.value = null },
            uri     = previewUri.value,
            onAnnotationExported = { uri, name, dest, _ -> viewModel.uploadAnnotatedFrame(uri, name, dest) },
        )
    }
    // Both values are read into locals so the null check below smart-casts them for the sheet.
    val pdfTarget = pdfFile.value
    val pdfLocal  = pdfLocalFile.value
    if (pdfTarget != null && pdfLocal != null) {
        PdfViewerSheet(
            item    = pdfTarget,
            file    = pdfLocal,
            onClose = { pdfFile.value = null; pdfLocalFile.value = null },
        )
    }

    // The effect is keyed on the message, so a different message starts a new three-second timer.
    downloadError.value?.let { msg ->
        LaunchedEffect(msg) {
            delay(3000)
            // Clearing the message removes the snackbar and ends this effect.
            downloadError.value = null
        }
        // A full-size box drawn after the Scaffold places the snackbar on top of the list, at the
        // bottom edge.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Snackbar(modifier = Modifier.padding(16.dp)) {
                Text("Download failed: $msg", fontSize = 13.sp)
            }
        }
    }
}

/**
 * Draws one file's card from its fields and the download flags; it keeps no state of its own and
 * hands every action back through the callbacks.
 */
@Composable
fun ClientFileCard(
    file: FileItem,
    isDownloading: Boolean = false,
    downloadProgress: Float? = null,
    hasOutstandingBalance: Boolean = false,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onOpen: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    // The long-press handler is passed straight to the card, and it is null when the caller gives
    // none.
    SectionCard(onLongClick = onLongClick) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            FileExtBadge(file.ext)
            // Weight 1 lets the text column take the width that the badge and the chip leave free.
            Column(Modifier.weight(1f)) {
                Text(file.name, color = ink, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1)
                // The project line is left out when the title is empty.
                if (file.projectTitle.isNotEmpty()) {
                    Text(file.projectTitle, color = inkDim, fontSize = 12.sp)
                }
                Text("From ${file.uploadedByName}", color = inkMute, fontSize = 11.sp)
            }
            // The when covers all three statuses, so it needs no else branch.
            val statusText = when (file.approvalStatus) {
                FileApprovalStatus.PENDING  -> "Pending"
                FileApprovalStatus.APPROVED -> "Approved"
                FileApprovalStatus.REJECTED -> "Rejected"
            }
            val statusTone = when (file.approvalStatus) {
                FileApprovalStatus.PENDING  -> ChipTone.WARNING
                FileApprovalStatus.APPROVED -> ChipTone.SUCCESS
                FileApprovalStatus.REJECTED -> ChipTone.ERROR
            }
            StatusChip(statusText, statusTone)
        }
        // The task line and its spacer appear only when a task title is set.
        if (file.taskTitle.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text("Re: ${file.taskTitle}", color = inkDim, fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Open shows only when a view link exists and the file is not a deliverable with a
            // balance due; hasOutstandingBalance alone does not hide it for other files.
            if (file.driveViewLink.isNotEmpty() && !(file.isDeliverable && hasOutstandingBalance)) {
                // Disabling covers only this card; other cards are held back by the gate in the
                // caller's handler.
                OutlinedButton(
                    onClick   = onOpen,
                    enabled   = !isDownloading,
                    shape     = RoundedCornerShape(10.dp),
                    colors    = ButtonDefaults.outlinedButtonColors(
                        contentColor           = orange,
                    ),
                    border = BorderStroke(1.dp, orange.copy(alpha = 0.5f)),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment     = Alignment.CenterVertically,
                    ) {
                        if (isDownloading) {
                            // A null progress draws as 0, an empty ring.
                            CircularProgressIndicator(
                                progress      = { downloadProgress ?: 0f },
                                modifier      = Modifier.size(13.dp),
                                strokeWidth   = 2.dp,
                                color         = orange,
                                trackColor    = orange.copy(alpha = 0.25f),
                            )
                            Column(
                                modifier            = Modifier.wrapContentWidth(),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text("Downloading", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                    maxLines = 1, softWrap = false)
                                // The percentage is shown only after the first progress report.
                                if (downloadProgress != null) {
                                    // Progress is a fraction and toInt drops the remainder, so
                                    // 0.437 shows as "43%".
                                    Text("${(downloadProgress * 100).toInt()}%",
                                        fontSize = 10.sp, color = orange.copy(alpha = 0.7f))
                                }
                            }
                        } else {
                            Text("Open", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                maxLines = 1, softWrap = false)
                        }
                    }
                }
            }
            // Both buttons show only for a pending file that needs approval, and equal weights
            // split the space left after Open.
            if (file.requiresApproval && file.approvalStatus == FileApprovalStatus.PENDING) {
                OrangeButton("Approve", onApprove, Modifier.weight(1f))
                OutlinedButton(
                    onClick  = onReject, Modifier.weight(1f),
                    shape    = RoundedCornerShape(10.dp),
                    colors   = ButtonDefaults.outlinedButtonColors(
                        contentColor           = error,
                    ),
                    border = BorderStroke(1.dp, error.copy(alpha = 0.4f)),
                ) { Text("Reject", fontSize = 12.sp, maxLines = 1, softWrap = false) }
            }
        }
    }
}
