/*
 * Builds the client's Files, Deliverables and Documents screens, plus the row composables and save
 * and share helpers they use. Each screen collects the view model's flows, filters the files by
 * approval status or by effectiveFolder, and creates its own set of viewer states. It then renders
 * a LazyColumn whose row callbacks write to those states and passes the same states to
 * ClientFileViewers after the list. The busy row and its progress come from comparing each file's
 * id with the shared downloadingFileId. saveToDownloads and shareAsFile download the file first
 * and report the outcome with a Toast.
 */
package com.beldavia.fliport.ui.client

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FileExtBadge
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.ListRowSkeleton
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.components.effectiveFolder
import com.beldavia.fliport.ui.theme.FIcons
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import com.beldavia.fliport.viewmodel.UploadState
import java.io.File
import kotlinx.coroutines.launch

/**
 * Every file of the client's workspace, or only those waiting for approval. A file opens in its
 * viewer; a long press opens its menu. The client can also hand the studio a Drive link.
 */
@Composable
fun FilesTab(
    viewModel: ClientViewModel,
    drawerState: DrawerState,
    isAdminView: Boolean,
    adminViewModel: AdminViewModel,
    highlightFileId: String?,
    onBackToInbox: () -> Unit,
    onBackToHome: () -> Unit,
) {
    val context = LocalContext.current
    // Click handlers launch their coroutines here; the scope belongs to this composition, so
    // leaving the tab cancels a download, save or share still running.
    val scope = rememberCoroutineScope()
    // Each collected flow recomposes the tab when it emits; files feeds both tabs, the pending
    // count and the highlight scroll.
    val files by viewModel.files.collectAsState()
    // Until this is true the list shows skeleton rows instead of the empty state.
    val userInitialized by viewModel.userInitialized.collectAsState()
    val refreshing by viewModel.filesRefreshing.collectAsState()
    val uploadState by viewModel.uploadState.collectAsState()
    // The open handlers write these states and ClientFileViewers below reads them. Each screen
    // creates its own set, so a download started here is only tracked on this screen.
    val viewers = rememberClientViewerStates()
    val listState = rememberLazyListState()
    // 0 is All Files and 1 is Pending, matching the order of the titles given to the TabRow.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Holds the file whose menu is open, or null when none is. Rows compare ids with it, so at
    // most one menu shows at a time.
    val filesFileMenu = remember { mutableStateOf<FileItem?>(null) }
    val showFilesTabDriveLinkDialog = remember { mutableStateOf(false) }
    val filesTabDriveLinkText = remember { mutableStateOf("") }
    // Set before the send coroutine starts, which disables the confirm button at once.
    val filesTabDriveLinkFetching = remember { mutableStateOf(false) }

    // Both conditions are needed: a PENDING file whose requiresApproval is false is not counted.
    // The list is rebuilt on every recomposition, so the tab title's count follows the files flow.
    val pending = files.filter { it.requiresApproval && it.approvalStatus == FileApprovalStatus.PENDING }
    // Any tab index other than 0 shows the pending list.
    val shown = if (selectedTab.intValue == 0) files else pending

    // A file opened from a notification came from the inbox; otherwise Back goes home.
    BackHandler { if (highlightFileId != null) onBackToInbox() else onBackToHome() }

    // Keyed on the list size as well as the id, so a highlighted file that arrives after the first
    // load still triggers a scroll. Switching tabs also changes shown.size and reruns it.
    LaunchedEffect(highlightFileId, shown.size) {
        // The search is within shown. On the Pending tab, a highlighted file that is not pending
        // gives -1, and no scroll happens.
        val index = shown.indexOfFirst { it.id == highlightFileId }
        // animateScrollToItem suspends; if either key changes mid-scroll, the effect is cancelled
        // and restarted.
        if (index >= 0) listState.animateScrollToItem(index)
    }

    Column(Modifier.fillMaxSize().padding(top = 4.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { scope.launch { openDrawer(drawerState) } }) { Icon(Icons.Default.Menu, contentDescription = "Menu") }
            Text("Files", color = ink, fontSize = 26.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f).padding(start = 8.dp))
            // Only the client can send a Drive link; the studio's view of this tab hides the
            // button.
            if (!isAdminView) TextButton(onClick = { showFilesTabDriveLinkDialog.value = true }) { Text("Drive link", color = orange) }
        }
        TabRow(selectedTabIndex = selectedTab.intValue, containerColor = surface, contentColor = orange) {
            // The count in the second title is pending.size, e.g. "Pending (3)", so it changes as
            // approvals land.
            listOf("All Files", "Pending (${pending.size})").forEachIndexed { i, title ->
                Tab(selected = selectedTab.intValue == i, onClick = { selectedTab.intValue = i }, text = { Text(title, fontSize = 13.sp) })
            }
        }
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Skeletons take priority over the empty state. The empty state is added only once the
            // user is initialized and the current tab's list has nothing in it.
            if (!userInitialized) items(4) { LoadingItem() }
            else if (shown.isEmpty()) item { EmptyState(FIcons.Projects, if (selectedTab.intValue == 0) "No files yet" else "No pending files") }
            // Rows are keyed by file id, falling back to the item's hash when the id is blank, so
            // remembered row state follows a file when the list reorders.
            itemsIndexed(shown, key = FilesTabItemKeyOf) { index, file ->
                val cached = FileDownloader.cachedFile(context, file.driveFileId, file.ext).takeIf { file.driveFileId.isNotBlank() && it.exists() }
                // onAction runs "approve" and "reject" at once through the invoked actions; any
                // other value, such as the "menu" sent on a long press, opens this file's menu.
                // Progress and downloading are set only on the row whose id matches
                // downloadingFileId.
                FilesTabFileItem(
                    file, Modifier,
                    onAction = { action ->
                        when (action) {
                            "approve" -> ApproveFileAction(viewModel, file)()
                            "reject" -> RejectFileAction(viewModel, file)()
                            else -> FilesTabMenuClick(file, filesFileMenu)()
                        }
                    },
                    highlighted = file.id == highlightFileId,
                    progress = if (viewers.downloadingFileId.value == file.id) viewers.downloadProgress.value else null,
                    cachedFile = cached,
                    expanded = filesFileMenu.value?.id == file.id,
                    downloading = viewers.downloadingFileId.value == file.id,
                    alpha = 1f,
                    shape = RoundedCornerShape(16.dp),
                    selectedShape = RoundedCornerShape(16.dp),
                    showDetails = true,
                    canDelete = isAdminView,
                    canDownload = file.canDownload,
                    uploadState = uploadState,
                    files = shown,
                    onDelete = { adminViewModel.deleteFile(file.id) },
                    onRename = {},
                    onMove = {},
                    onDownload = { scope.launch { saveToDownloads(context, file, viewModel.drive) } },
                    onOpenFile = FilesTabDownloadClick(
                        viewModel, file, context, scope, viewers.downloadingFileId, viewers.downloadProgress, viewers.downloadError,
                        viewers.docViewFile, viewers.previewFile, viewers.previewUri, viewers.pdfFile, viewers.pdfLocalFile, viewers.videoFile, viewers.videoLocalFile,
                    ),
                    onShare = { scope.launch { shareAsFile(context, file, viewModel.drive) } },
                    onDismiss = { filesFileMenu.value = null },
                    index = index, count = shown.size, columns = 1, position = index,
                )
            }
            // The refresh row is always last, after the file rows, the skeletons or the empty
            // state.
            item { FilesRefreshItem(refreshing, viewModel) }
        }
    }

    // Gets the same viewer states the row handlers write, so a file opened from a row shows in its
    // viewer.
    ClientFileViewers(viewers, viewModel)

    // Dismissing and Cancel only clear the flag; the typed link stays in filesTabDriveLinkText for
    // the next time the dialog opens.
    if (showFilesTabDriveLinkDialog.value) {
        // The confirm button is enabled only when the text is not blank and no send is running.
        // sendFilesTabDriveLink gets the text, visibility and fetching states to update.
        AlertDialog(
            onDismissRequest = { showFilesTabDriveLinkDialog.value = false },
            title = { Text("Share a Google Drive file", fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(
                    value = filesTabDriveLinkText.value,
                    onValueChange = { filesTabDriveLinkText.value = it },
                    label = { Text("Drive link") },
                    singleLine = true,
                )
            },
            confirmButton = {
                Button(
                    enabled = filesTabDriveLinkText.value.isNotBlank() && !filesTabDriveLinkFetching.value,
                    onClick = {
                        filesTabDriveLinkFetching.value = true
                        scope.launch { sendFilesTabDriveLink(viewModel, filesTabDriveLinkText, showFilesTabDriveLinkDialog, filesTabDriveLinkFetching) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                ) { FilesTabLinkButtonContent(filesTabDriveLinkFetching) }
            },
            dismissButton = { TextButton(onClick = { showFilesTabDriveLinkDialog.value = false }) { Text("Cancel") } },
        )
    }
}

// Files keep their list position by id.
private val FilesTabItemKeyOf: (Int, FileItem) -> Any = { _, f -> f.id.ifBlank { f.hashCode() } }

/** The finished files, locked for the client while a balance is still due. */
@Composable
fun DeliverablesTab(
    viewModel: ClientViewModel,
    isAdminView: Boolean,
    adminViewModel: AdminViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files by viewModel.files.collectAsState()
    val user by viewModel.currentUser.collectAsState()
    val viewers = rememberClientViewerStates()
    // Only files whose effectiveFolder is "deliverables" are listed here.
    val deliverables = files.filter { effectiveFolder(it) == "deliverables" }
    // With no user loaded, the balance counts as 0.0, so the screen is not locked.
    val balance = user?.amountRemaining ?: 0.0
    // Locking applies only to the client. For example, a balance of 150.0 locks the client's view,
    // but the studio's view of the same user stays unlocked.
    val locked = !isAdminView && balance > 0.0

    Scaffold(topBar = { FlipportTopBar("Deliverables", onBack) }, containerColor = pageBg) { pad ->
        LazyColumn(Modifier.padding(pad), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The payment card is the first item and appears only while locked.
            if (locked) {
                item {
                    SectionCard {
                        // "%,.2f" groups thousands and keeps two decimals, e.g. 12500.5 becomes
                        // "12,500.50" in a locale that uses commas.
                        Text("Pay your balance of K${"%,.2f".format(balance)} to unlock your final files.", color = ink, fontSize = 14.sp)
                        // Asks for the whole remaining balance. The reference is "balance_" plus
                        // the user id, or "balance_unknown" when no user is loaded.
                        Button(
                            onClick = { viewModel.initiateLencoPayment("balance_" + (user?.id ?: "unknown"), balance) },
                            colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                            modifier = Modifier.padding(top = 8.dp),
                        ) { Text("Pay now") }
                    }
                }
            }
            // When locked and empty, the payment card still shows above the empty state.
            if (deliverables.isEmpty()) item { EmptyState(FIcons.Projects, "No deliverables yet", "Finished files appear here.") }
            // Keys here are the raw ids, so ids must be unique within the list, since LazyColumn
            // rejects duplicate keys.
            itemsIndexed(deliverables, key = { _, f -> f.id }) { index, file ->
                DeliverableItem(
                    file, Modifier, selected = false,
                    progress = if (viewers.downloadingFileId.value == file.id) viewers.downloadProgress.value else null,
                    cachedFile = FileDownloader.cachedFile(context, file.driveFileId, file.ext).takeIf { file.driveFileId.isNotBlank() && it.exists() },
                    unlocked = !locked,
                    downloading = viewers.downloadingFileId.value == file.id,
                    onOpen = DownloadFileAction(
                        viewModel, file, scope, viewers.downloadingFileId, viewers.docViewFile, viewers.downloadProgress, context, viewers.previewFile,
                        viewers.previewUri, viewers.pdfFile, viewers.pdfLocalFile, viewers.videoFile, viewers.videoLocalFile, viewers.downloadError,
                    ),
                    onUnmark = { if (isAdminView) adminViewModel.setFileDeliverable(file.id, false) },
                    onShare = { scope.launch { shareAsFile(context, file, viewModel.drive) } },
                    onDownload = { scope.launch { saveToDownloads(context, file, viewModel.drive) } },
                    index = index, count = deliverables.size, studioView = if (isAdminView) 1 else 0,
                )
            }
        }
    }
    // Gets this screen's viewer states so deliverables opened above show in their viewers.
    ClientFileViewers(viewers, viewModel)
}

/** The client's documents and every quote and invoice the studio sent. */
@Composable
fun DocumentsTab(viewModel: ClientViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files by viewModel.files.collectAsState()
    val quotes by viewModel.quotes.collectAsState()
    val viewers = rememberClientViewerStates()
    // Document files come first, labelled with the uppercased extension (e.g. "pdf" becomes
    // "PDF"), followed by every quote whose status is not DECLINED.
    val docs: List<DocItem> =
        files.filter { effectiveFolder(it) == "documents" }.map { DocItem.FileDoc(it, it.ext.uppercase()) } +
            quotes.filter { it.status != QuoteStatus.DECLINED }.map { DocItem.QuoteDoc(it) }

    Scaffold(topBar = { FlipportTopBar("Documents", onBack) }, containerColor = pageBg) { pad ->
        LazyColumn(Modifier.padding(pad), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The empty state shows only when there are neither document files nor non-declined
            // quotes.
            if (docs.isEmpty()) item { EmptyState(FIcons.Projects, "No documents yet") }
            // No key is given, so rows are identified by position in docs.
            items(docs) { doc ->
                when (doc) {
                    is DocItem.FileDoc -> ClientFileCard(
                        file = doc.file,
                        isDownloading = viewers.downloadingFileId.value == doc.file.id,
                        downloadProgress = if (viewers.downloadingFileId.value == doc.file.id) viewers.downloadProgress.value else null,
                        onApprove = ApproveFileAction(viewModel, doc.file),
                        onReject = RejectFileAction(viewModel, doc.file),
                        onOpen = StartFileDownload(
                            viewModel, doc.file, scope, viewers.downloadingFileId, viewers.docViewFile, viewers.downloadProgress, context,
                            viewers.previewFile, viewers.previewUri, viewers.pdfFile, viewers.pdfLocalFile, viewers.videoFile, viewers.videoLocalFile, viewers.downloadError,
                        ),
                    )
                    is DocItem.QuoteDoc -> SectionCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // A quote with a blank title is shown as "Quote".
                                Text(doc.quote.title.ifBlank { "Quote" }, color = ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                                // Only the exact type "invoice" is labelled Invoice; any other
                                // type value reads Quotation.
                                Text(if (doc.quote.type == "invoice") "Invoice" else "Quotation", color = inkDim, fontSize = 12.sp)
                            }
                            // The amount uses the same grouped two-decimal format as the balance.
                            Text("K${"%,.2f".format(doc.quote.amount)}", color = ink, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
    ClientFileViewers(viewers, viewModel)
}

/** A placeholder row while the files load. */
@Composable
fun LazyItemScope.LoadingItem() {
    // One skeleton row; FilesTab places four of these while the user is not yet initialized.
    ListRowSkeleton()
}

/** The list's last row: fetch what was added on Drive since. */
@Composable
fun RefreshFooterButton(isRefreshing: Boolean, onRefresh: () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Disabled while a refresh runs, so repeated taps cannot start another one.
        TextButton(onClick = onRefresh, enabled = !isRefreshing) {
            if (isRefreshing) CircularProgressIndicator(Modifier.size(14.dp), color = orange, strokeWidth = 2.dp)
            // The leading spaces separate the text from the spinner shown before it.
            Text(if (isRefreshing) "  Checking Drive…" else "Check Drive for new files", color = inkMute)
        }
    }
}

/** Downloads the file and copies it into the public Downloads folder. */
suspend fun saveToDownloads(context: Context, file: FileItem, drive: GoogleDriveRepository?) {
    // runCatching catches any throwable, including a missing Drive, and each failure ends in the
    // "Save failed" Toast with its message or "unknown error".
    runCatching {
        // With no repository, error() throws, which gives the Toast "Save failed: Drive is not
        // available".
        val repo = drive ?: error("Drive is not available")
        // No progress callback is passed, so a save does not update any row's progress.
        val local = FileDownloader.download(context, repo, file.driveFileId, file.ext)
        // The copy in Downloads is named from file.name together with its extension.
        FileDownloader.saveToDownloads(context, local, file.name, file.ext)
    }.onSuccess { Toast.makeText(context, "Saved to Downloads", Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(context, "Save failed: ${it.message ?: "unknown error"}", Toast.LENGTH_LONG).show() }
}

/** Downloads the file and hands it to the share sheet. */
suspend fun shareAsFile(context: Context, file: FileItem, drive: GoogleDriveRepository?) {
    // Success shows nothing here, since the share sheet itself is the result; only a failure
    // produces a Toast.
    runCatching {
        val repo = drive ?: error("Drive is not available")
        // The file is downloaded in full before shareFile is called.
        FileDownloader.shareFile(context, FileDownloader.download(context, repo, file.driveFileId, file.ext), file.ext)
    }.onFailure { Toast.makeText(context, "Share failed: ${it.message ?: "unknown error"}", Toast.LENGTH_LONG).show() }
}

/** A folder a file can be moved to from its menu. */
data class MoveFolderOption(val id: String, val label: String, val color: Color)

/**
 * One file of the Files tab: its card with Approve and Reject while pending ([onAction] with
 * "approve" / "reject"), Open ([onOpenFile]) and, on a long press (onAction("menu")), its menu
 * while [expanded]. The menu saves ([onDownload]), shares ([onShare]) and, when [canDelete],
 * deletes it. A [highlighted] file is the one a notification pointed at.
 */
@Composable
fun FilesTabFileItem(
    item: FileItem,
    modifier: Modifier,
    onAction: (Any?) -> Unit,
    highlighted: Boolean,
    progress: Float?,
    cachedFile: File?,
    expanded: Boolean,
    downloading: Boolean,
    alpha: Float,
    shape: RoundedCornerShape,
    selectedShape: RoundedCornerShape,
    showDetails: Boolean,
    canDelete: Boolean,
    canDownload: Boolean,
    uploadState: UploadState,
    files: List<*>,
    onDelete: () -> Unit,
    onRename: (Any?) -> Unit,
    onMove: (Any?) -> Unit,
    onDownload: () -> Unit,
    onOpenFile: () -> Unit,
    onShare: () -> Unit,
    onDismiss: () -> Unit,
    index: Int,
    count: Int,
    columns: Int,
    position: Int,
) {
    /**
     * The only visual mark of a highlighted row is 2dp of padding plus the label below.
     */
    val highlight = if (highlighted) Modifier.padding(2.dp) else Modifier
    Column(modifier.then(highlight)) {
        if (highlighted) Text("From your notification", color = orange, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        // The "approve", "reject" and "menu" strings sent here are the values FilesTab's onAction
        // matches.
        ClientFileCard(
            file = item,
            isDownloading = downloading,
            downloadProgress = progress,
            onApprove = { onAction("approve") },
            onReject = { onAction("reject") },
            onOpen = onOpenFile,
            onLongClick = { onAction("menu") },
        )
        // The note appears only when details are on and the caller found a cached copy.
        if (showDetails && cachedFile != null) Text("Saved on this device", color = inkMute, fontSize = 11.sp, modifier = Modifier.padding(start = 8.dp, top = 2.dp))
        // Only the first row shows the upload note. The smart cast to Uploading works because
        // uploadState is a parameter and cannot change inside the call.
        if (index == 0 && uploadState is UploadState.Uploading) {
            Text("Sending ${uploadState.fileName}…", color = orange, fontSize = 11.sp, modifier = Modifier.padding(start = 8.dp, top = 2.dp))
        }
    }
    /**
     * The menu and its repository are composed only while this row is expanded. Closing the menu
     * drops the remembered repository, and the next opening creates a new one.
     */
    if (expanded) {
        // The menu saves and shares through the studio's Drive, like FileDownloader.downloadFromDrive.
        val appContext = LocalContext.current.applicationContext
        // The cast needs the application context to be an Application instance, which Android
        // provides.
        val drive = remember { GoogleDriveRepository(appContext as Application) }
        // Without canDownload the menu gets no repository. onDelete is passed only when canDelete;
        // otherwise it is null.
        ClientFileContextMenu(
            file = item,
            drive = drive.takeIf { canDownload },
            onDismiss = onDismiss,
            onOpen = onOpenFile,
            onDelete = if (canDelete) onDelete else null,
        )
    }
}

/**
 * One deliverable: Open ([onOpen]), Save ([onDownload]) and Share ([onShare]) while [unlocked],
 * with the download's [progress] while [downloading]. [studioView] is 1 in the studio's
 * view, which can take the file out of the deliverables ([onUnmark]).
 */
@Composable
fun DeliverableItem(
    item: FileItem,
    modifier: Modifier,
    selected: Boolean,
    progress: Float?,
    cachedFile: File?,
    unlocked: Boolean,
    downloading: Boolean,
    onOpen: () -> Unit,
    onUnmark: () -> Unit,
    onShare: () -> Unit,
    onDownload: () -> Unit,
    index: Int,
    count: Int,
    studioView: Int,
) {
    // Keyed on the item id, so the flag resets when this row shows a different file. It becomes
    // true as soon as Save is tapped and is not tied to the result of the save.
    val saved = remember(item.id) { mutableStateOf(false) }
    SectionCard {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            FileExtBadge(item.ext)
            Column(Modifier.weight(1f)) {
                Text(item.name, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // A cached copy replaces the size text with the saved note.
                Text(if (cachedFile != null) "Saved on this device" else item.sizeMb, color = inkMute, fontSize = 11.sp)
            }
        }
        // Every action button is hidden while locked.
        if (unlocked) {
            // The caller's modifier styles this button row, not the card.
            Row(modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Open is disabled while this file is downloading, so a second download of the
                // same file cannot start from here.
                TextButton(onClick = onOpen, enabled = !downloading) { DownloadButtonContent(downloading) }
                TextButton(onClick = { onDownload(); saved.value = true }) { SaveToDownloadsButtonContent(saved) }
                TextButton(onClick = onShare) { Text("Share") }
                // Only the value 1 shows Unmark; any other studioView value hides it.
                if (studioView == 1) TextButton(onClick = onUnmark) { Text("Unmark") }
            }
            // Fractions are truncated, so a progress of 0.473 shows "47%". Nothing shows until the
            // first progress value arrives.
            if (downloading && progress != null) Text("${(progress * 100).toInt()}%", color = orange, fontSize = 11.sp)
        } else {
            // The locked row shows only this text, with no buttons.
            Text("Locked until the balance is paid", color = inkMute, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
