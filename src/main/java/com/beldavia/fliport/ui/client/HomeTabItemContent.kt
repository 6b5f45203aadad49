/*
 * Renders two items of the client home tab. HomeTabItemContent draws one hero card, chosen in
 * priority order: a deliverable ready to download, then a file awaiting approval, then the first
 * submitted task for review, and otherwise a workflow progress card. Its callbacks write into
 * state holders the caller owns and launch open, save and download helpers on the passed scope.
 * HomeTabFoldersItemContent works out counts, thumbnails, NEW badges and a balance-due gate from
 * the files, quotes, review tasks and seen-id sets, then draws the deliverables card, the videos
 * and documents cards and a grid of custom folders. Neither class keeps state of its own; each
 * invoke recomputes everything from current values during composition.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.ui.components.FOLDER_DOC_EXTS
import com.beldavia.fliport.ui.components.VideoPlayerSheet
import com.beldavia.fliport.ui.components.effectiveFolder
import com.beldavia.fliport.ui.components.isVideoFile
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import com.google.firebase.Timestamp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every field is either a plain value for this composition or a state holder owned by the caller.
 * The MutableState fields are written here or handed by name to the open, save and download
 * helpers, so the caller sees their results through the same holders.
 */
internal class HomeTabItemContent(
    private val deliverableFile: FileItem?,
    private val pendingApprovalFile: FileItem?,
    private val context: Context,
    private val currentProject: Project?,
    private val onWorkflowCardBounds: ((Rect) -> Unit)?,
    private val viewModel: ClientViewModel,
    private val scope: CoroutineScope,
    private val deliverableSaveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val userState: State<AppUser?>,
    private val onTab: (ClientTab) -> Unit,
    private val submittedTasksEarly: List<ProjectTask>,
    private val submittedTasksHero: List<ProjectTask>,
    private val currentProjectTasks: List<ProjectTask>,
    private val active: List<Project>,
    private val avgProg: Int,
    private val isAdminView: Boolean,
    private val adminViewModel: AdminViewModel?,
    private val currentProjectFiles: List<FileItem>,
    private val downloadingFileId: MutableState<String?>,
    private val docViewFile: MutableState<FileItem?>,
    private val downloadProgress: MutableState<Float?>,
    private val previewFile: MutableState<FileItem?>,
    private val previewUri: MutableState<Uri?>,
    private val pdfFile: MutableState<FileItem?>,
    private val pdfLocalFile: MutableState<File?>,
    private val videoFile: MutableState<FileItem?>,
    private val videoLocalFile: MutableState<File?>,
    private val downloadError: MutableState<String?>,
    private val pendingSaveFile: MutableState<File?>,
    private val pendingSaveName: MutableState<String?>,
    private val balancePaymentAmount: MutableState<Double>,
    private val isBalancePaymentPending: MutableState<Boolean>,
    private val approvalCardTarget: MutableState<FileItem?>,
    private val submittedApprovalTarget: MutableState<ProjectTask?>,
    private val downloadBytes: MutableState<Pair<Long, Long>?>,
    private val reviewTaskForViewer: MutableState<ProjectTask?>,
    private val dueDateEditProject: MutableState<Project?>,
    private val statsLoading: State<Boolean>,
    private val statsError: State<String?>,
) {
    // Runs during composition. Each read of a State value here, such as downloadingFileId,
    // userState, statsLoading or statsError, makes this item recompose when that value changes.
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The top gap is added only for the deliverable and approval cards; the review and
        // progress cards start without it.
        if (deliverableFile != null || pendingApprovalFile != null) {
          Spacer(Modifier.height(8.dp))
        }
        // Only one hero card is drawn, checked in this order: deliverable, pending approval, first
        // early submitted task, then the progress card.
        if (deliverableFile != null) {
          // cachedFile maps the Drive id and extension to a File. Only a file that already exists
          // on disk is passed as localFile, so a deliverable that has not been downloaded gets
          // null.
          val file = FileDownloader.cachedFile(
            context,
            deliverableFile.driveFileId,
            deliverableFile.ext
          )
          // The card reports its window bounds through onWorkflowCardBounds, as
          // WorkflowProgressCard does below; the approval and review cards do not report bounds.
          // isDownloading and downloadProgress compare the shared downloading id with this file's
          // id, so another file's download shows no progress here.
          DeliverableReadyCard(
            file = deliverableFile,
            localFile = if (file.exists()) file else null,
            projectTitle = currentProject?.title,
            modifier = Modifier.onGloballyPositioned { coords ->
              onWorkflowCardBounds?.invoke(coords.boundsInWindow())
            },
            onView = {
              if (downloadingFileId.value == null) {
                // The null check above lets only one download run at a time through the shared
                // holder, so a tap during any download does nothing, even one for another file.
                // The file is marked seen before the coroutine starts, so the mark does not wait
                // for the download.
                viewModel.markFileSeen(deliverableFile.id)
                scope.launch {
                  // Gets the shared download, progress and error holders plus one holder pair per
                  // viewer (preview, PDF, video) and the doc viewer holder. Which of them it fills
                  // is decided inside that helper.
                  openDeliverableFile(
                    viewModel = viewModel,
                    deliverableFile = deliverableFile,
                    downloadingFileId = downloadingFileId,
                    docViewFile = docViewFile,
                    downloadProgress = downloadProgress,
                    context = context,
                    previewFile = previewFile,
                    previewUri = previewUri,
                    pdfFile = pdfFile,
                    pdfLocalFile = pdfLocalFile,
                    videoFile = videoFile,
                    videoLocalFile = videoLocalFile,
                    downloadError = downloadError
                  )
                }
              }
            },
            onSave = {
              if (downloadingFileId.value == null) {
                // Same guard and seen mark as the view path. The save launcher and the
                // pendingSaveFile and pendingSaveName holders go to the helper together, so the
                // downloaded file and its name are kept alongside the launcher that receives the
                // chosen Uri.
                viewModel.markFileSeen(deliverableFile.id)
                scope.launch {
                  saveDeliverableFile(
                    viewModel = viewModel,
                    deliverableFile = deliverableFile,
                    downloadingFileId = downloadingFileId,
                    downloadProgress = downloadProgress,
                    context = context,
                    deliverableSaveLauncher = deliverableSaveLauncher,
                    pendingSaveFile = pendingSaveFile,
                    pendingSaveName = pendingSaveName,
                    downloadError = downloadError
                  )
                }
              }
            },
            isDownloading = downloadingFileId.value == deliverableFile.id,
            downloadProgress = if (downloadingFileId.value == deliverableFile.id) downloadProgress.value else null,
            showBalancePayment = (userState.value?.amountRemaining ?: 0.0) > 0.0,
            balanceAmount = userState.value?.amountRemaining ?: 0.0,
            onPayBalance = {
              val balanceAmount = userState.value?.amountRemaining ?: 0.0
              if (balanceAmount > 0.0) {
                // The balance is read again when the button is tapped, not taken from the value
                // captured at composition, and a balance of zero or less does nothing. The amount
                // and pending flag are set before the payment starts, and the reference is
                // "balance_" plus the user id, e.g. "balance_u1", or "balance_unknown" when there
                // is no user.
                balancePaymentAmount.value = balanceAmount
                isBalancePaymentPending.value = true
                viewModel.initiateLencoPayment(
                  "balance_" + (userState.value?.id ?: "unknown"),
                  balanceAmount,
                )
              }
            },
          )
        } else if (pendingApprovalFile != null) {
          // Uses the same cache lookup as the deliverable branch. Tapping review only stores the
          // file in approvalCardTarget, and details switches to the FILES tab.
          val file = FileDownloader.cachedFile(
            context,
            pendingApprovalFile.driveFileId,
            pendingApprovalFile.ext
          )
          // This card gets horizontal padding and no bounds callback.
          PendingApprovalCard(
            file = pendingApprovalFile,
            localFile = if (file.exists()) file else null,
            projectTitle = currentProject?.title,
            modifier = Modifier.padding(horizontal = 20.dp),
            onReview = {
              approvalCardTarget.value = pendingApprovalFile
            },
            onViewDetails = {
              onTab(ClientTab.FILES)
            },
          )
        } else if (submittedTasksEarly.isNotEmpty()) {
          // Only the first early submitted task is shown. The card's taskCount comes from
          // submittedTasksHero, a separate list, not from submittedTasksEarly.
          val task = submittedTasksEarly.first()
          // The extension is the text after the last dot, or empty when there is no dot: "cut.mp4"
          // gives "mp4" and "notes" gives "". Its case is kept as written.
          val streamExt = task.attachedFileName.substringAfterLast('.', "")
          // A FileItem built from the task's fields so viewers can take it like any file. Its id
          // is the task id, not a file id.
          val streamFileItem = FileItem(
            id = task.id,
            name = task.attachedFileName,
            ext = streamExt,
            driveFileId = task.fileId,
            driveViewLink = task.attachedFileUrl,
            thumbnailUrl = task.attachedFileThumbnailUrl
          )
          // Decides below whether an uncached file may be streamed instead of waiting for the
          // download.
          val streamIsVideo = isVideoFile(streamExt)
          // Without a stored file id, take the Drive id from the attached link
          val driveId = task.fileId.ifBlank {
            // The path pattern is tried first: ".../file/d/ABC/view" gives "ABC". The query
            // pattern is tried second: "...open?id=ABC&x=1" gives "ABC". A link matching neither
            // gives "", which turns off the cache lookup, streaming and the auto-download.
            Regex("/file/d/([^/?]+)").find(task.attachedFileUrl)?.groupValues?.get(1)
              ?: Regex("[?&]id=([^&]+)").find(task.attachedFileUrl)?.groupValues?.get(1) ?: ""
          }
          // Keyed on the task id and Drive id, so a different task or link starts again from null.
          // The value survives recomposition but not this item leaving composition.
          val autoDownloadedReviewFile = remember(task.id, driveId) { mutableStateOf<File?>(null) }
          // Prefers the file fetched by the effect below, then an existing cached file. A blank
          // Drive id gives null without touching the disk.
          val streamCached = autoDownloadedReviewFile.value
            ?: if (driveId.isNotBlank()) {
              FileDownloader.cachedFile(context, driveId, streamExt).takeIf { it.exists() }
            } else {
              null
            }
          // Videos that are not cached yet are streamed straight from Drive
          val streamUrl = if (streamIsVideo && streamCached == null && driveId.isNotBlank()) {
            "https://drive.google.com/uc?export=view&id=" + driveId
          } else {
            null
          }
          // Restarts when the task, Drive id or extension changes. For an uncached video,
          // streamUrl is set at first and this download runs alongside it. Once it succeeds,
          // autoDownloadedReviewFile is set, streamCached becomes non-null on the next composition
          // and streamUrl drops to null, so the card switches from the stream to the local file.
          LaunchedEffect(task.id, driveId, streamExt) {
            if (streamCached == null && driveId.isNotBlank()) {
              // Extensions that isSafeImage accepts are fetched as "image" and all others, videos
              // included, as "document". Progress is ignored and only success is handled, so a
              // failed fetch leaves the state null and an uncached video keeps streaming.
              val fileType = if (FileDownloader.isSafeImage(streamExt)) "image" else "document"
              FileDownloader.downloadFromDrive(context, driveId, fileType, streamExt, onProgress = { }).onSuccess { authFile ->
                autoDownloadedReviewFile.value = authFile
              }
            }
          }
          // Visibility of the streaming sheet, remembered per task. The holder goes to
          // downloadTaskFile, so that helper can also change it.
          val showStreamSheet = remember(task.id) { mutableStateOf(false) }
          // Both conditions are needed. Once the file is cached, streamUrl is null and the sheet
          // is hidden even if the flag is still true.
          if (showStreamSheet.value && streamUrl != null) {
            // Exported frames and annotations are uploaded through uploadAnnotatedFrame. An
            // annotation is named from the task title plus a marker and its label, e.g. title
            // "Intro" and label "0:12" give "Intro [REVISION ANNOTATION] 0:12". Submitting stores
            // the task in submittedApprovalTarget and closes the sheet. Exit also switches to
            // HOME. Retry asks the view model for a signed stream of the file id and ignores its
            // other arguments.
            VideoPlayerSheet(
              file = streamFileItem,
              downloadUrl = streamUrl,
              onDismiss = { showStreamSheet.value = false },
              onExportFrame = { uri, name, dest -> viewModel.uploadAnnotatedFrame(uri, name, dest) },
              onAnnotationExported = { uri, label, dest, _ ->
                viewModel.uploadAnnotatedFrame(uri, "${task.title} [REVISION ANNOTATION] $label", dest)
              },
              onSubmitForReview = {
                submittedApprovalTarget.value = task
                showStreamSheet.value = false
              },
              onExit = {
                showStreamSheet.value = false
                onTab(ClientTab.HOME)
              },
              onRetry = { fileId, _, _, _ ->
                viewModel.requestSignedSubmittedStream(fileId)
              }
            )
          }
          // Progress, byte counts and the downloading flag appear only while the shared
          // downloading id equals this task's id. The balance flag uses the same amountRemaining
          // test as the deliverable card.
          SubmittedReviewCard(
            task = task,
            downloadedFile = streamCached,
            streamUrl = streamUrl,
            projectTitle = currentProject?.title,
            taskCount = submittedTasksHero.size,
            modifier = Modifier.padding(bottom = 4.dp).zIndex(1f),
            isDownloading = downloadingFileId.value == task.id,
            downloadProgress = if (downloadingFileId.value == task.id) downloadProgress.value else null,
            downloadBytes = if (downloadingFileId.value == task.id) downloadBytes.value else null,
            showBalancePayment = (userState.value?.amountRemaining ?: 0.0) > 0.0,
            onOpen = {
              if (downloadingFileId.value == null) {
                // Same single-download guard as the deliverable card, but it marks the task seen
                // rather than a file.
                viewModel.markTaskSeen(task.id)
                scope.launch {
                  // The helper gets the values worked out above (extension, Drive id, cached file,
                  // video flag and the built FileItem), so opening uses the same file the card
                  // shows.
                  downloadTaskFile(
                    viewModel = viewModel,
                    task = task,
                    downloadingFileIdState = downloadingFileId,
                    ext = streamExt,
                    driveId = driveId,
                    fileItem = streamFileItem,
                    isVideo = streamIsVideo,
                    cached = streamCached,
                    docViewFileState = docViewFile,
                    reviewTaskForViewerState = reviewTaskForViewer,
                    videoFileState = videoFile,
                    videoLocalFileState = videoLocalFile,
                    showStreamSheetState = showStreamSheet,
                    downloadProgressState = downloadProgress,
                    downloadBytesState = downloadBytes,
                    context = context,
                    previewFileState = previewFile,
                    previewUriState = previewUri,
                    pdfFileState = pdfFile,
                    pdfLocalFileState = pdfLocalFile,
                    downloadErrorState = downloadError
                  )
                }
              }
            },
            onReview = { submittedApprovalTarget.value = task },
            onViewDetails = { onTab(ClientTab.TASKS) },
          )
        } else {
          // Without a project due date, parse the user's delivery date in one of the known formats
          val dueDate = currentProject?.dueDate ?: userState.value?.deliveryDate.let { str ->
            if (str.isNullOrBlank()) {
              // deliveryDate is read with a plain let after a safe call, so str is null when there
              // is no user or no date; both cases, and a blank string, give no due date. A
              // project's own dueDate always takes precedence over this.
              return@let null
            }
            // The formats are tried in list order and the first that parses wins. parse throws
            // when the text doesn't match a format, and the inner runCatching turns that into null
            // so the next format is tried. "MMM" month names follow the default locale. The outer
            // runCatching also covers building the Timestamp.
            runCatching {
              listOf("MMM dd, yyyy", "dd/MM/yyyy", "yyyy-MM-dd").firstNotNullOfOrNull { fmt ->
                runCatching {
                  SimpleDateFormat(
                    fmt,
                    Locale.getDefault()
                  ).parse(str)
                }.getOrNull()
              }?.let { date ->
                Timestamp(date)
              }
            }.getOrNull()
          }
          // Reports its bounds like the deliverable card. The tasks action scrolls to the first
          // task not DONE, passing null when every task is done, then switches tabs. The
          // deliverables shown are the files whose effective folder is "deliverables". Stats
          // polling is offered only in admin view and fetches from the URL it is given. Reload
          // uses the project's stored statsUrl and is null when there is no project.
          WorkflowProgressCard(
            tasks = currentProjectTasks,
            activeCount = active.size,
            avgProgress = avgProg,
            projectTitle = currentProject?.title,
            deliveryDate = dueDate,
            modifier = Modifier.fillMaxWidth().onGloballyPositioned { coords ->
              onWorkflowCardBounds?.invoke(coords.boundsInWindow())
            },
            onTasks = {
              val inProgressTask = currentProjectTasks.firstOrNull { it.status != TaskStatus.DONE }
              viewModel.requestScrollToTask(inProgressTask?.id)
              onTab(ClientTab.TASKS)
            },
            onEditDueDate = if (isAdminView && adminViewModel != null) {
              {
                // Editing the due date is offered only in admin view with an admin view model. A
                // tap stores the current project for the edit dialog and does nothing when there
                // is no project.
                currentProject?.let { p ->
                  dueDateEditProject.value = p
                }
              }
            } else {
              // A null callback gives the card no edit action, as for every non-admin view.
              null
            },
            deliverables = currentProjectFiles.filter { effectiveFolder(it) == "deliverables" },
            onDeliverables = { onTab(ClientTab.DELIVERABLES) },
            project = currentProject,
            isAdmin = isAdminView,
            statsLoading = statsLoading.value,
            statsError = statsError.value,
            onPollStats = if (isAdminView) {
              { url: String ->
                currentProject?.let { viewModel.fetchProjectStats(it.id, url) }
              }
            } else null,
            onReloadStats = if (currentProject != null) {
              { viewModel.fetchProjectStats(currentProject.id, currentProject.statsUrl) }
            } else null,
          )
        }
    }
  }

/**
 * Item content for home tab workspace folder cards.
 */
internal class HomeTabFoldersItemContent(
    private val currentProjectFiles: List<FileItem>,
    private val isAdminView: Boolean,
    private val lockedFolders: SnapshotStateList<String>,
    private val folderGold: Color,
    private val viewModel: ClientViewModel,
    private val onTab: (ClientTab) -> Unit,
    private val folderDescOverrides: SnapshotStateMap<String, String>,
    private val folderOverrides: SnapshotStateMap<String, Pair<String, Color>>,
    private val customFolders: SnapshotStateList<CustomFolder>,
    private val quotesState: State<List<Quote>>,
    private val userState: State<AppUser?>,
    private val workflowTasksState: State<List<ProjectTask>>,
    private val seenTaskIdsState: State<Set<String>>,
    private val seenFileIdsState: State<Set<String>>,
    private val showLockedDelivSheet: MutableState<Boolean>,
    private val folderMenuTarget: MutableState<WorkspaceFolder?>,
    private val filesState: State<List<FileItem>>,
    private val openCustomFolderId: MutableState<String?>
) {
    /**
     * Recomputes counts, badges, thumbnails and the balance gate on each composition from the
     * current state values. Nothing here is remembered except the click lambdas.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // ── Workspace: Videos + Documents ──
        Spacer(Modifier.height(28.dp))

        // Each count uses the file's effective folder, not a stored field.
        val videoFileCount    = currentProjectFiles.count { effectiveFolder(it) == "videos" }
        val docFileCount      = currentProjectFiles.count { effectiveFolder(it) == "documents" }
        val quoteCount        = quotesState.value.count { it.status != QuoteStatus.DECLINED }
        // Documents include quotes that were not declined. For example, 3 document files plus 2
        // quotes, one of them declined, give 4.
        val docCount          = docFileCount + quoteCount
        val deliverableCount  = currentProjectFiles.count { effectiveFolder(it) == "deliverables" }

        // ── Unseen detection ──
        val currentClientId = userState.value?.id ?: ""

        // ── Review tasks ──
        val reviewTasks       = workflowTasksState.value.filter { it.status == TaskStatus.REVIEW }
        // Review task ids and titles are kept as sets so isInReview can match files by either one.
        val reviewTaskIds     = reviewTasks.map { it.id }.toSet()
        val reviewTaskTitles  = reviewTasks.map { it.title }.toSet()

        val videoFiles = currentProjectFiles.filter { effectiveFolder(it) == "videos" }
        val docFiles   = currentProjectFiles.filter { effectiveFolder(it) == "documents" }
        val delivFiles = currentProjectFiles.filter { effectiveFolder(it) == "deliverables" }

        // ── Review task thumbnails ──
        fun taskThumb(t: ProjectTask) = t.attachedFileThumbnailUrl.ifBlank { t.attachedFileUrl }
        // taskThumb prefers the thumbnail URL and falls back to the attached file URL. Tasks with
        // neither are left out of the thumbnail lists but still count toward badges.
        val reviewInTaskFiles = reviewTasks.filter { taskThumb(it).isNotBlank() }
        // Lowercased, so "Brief.PDF" gives "pdf" when checked against FOLDER_DOC_EXTS.
        fun taskExt(t: ProjectTask) = t.attachedFileName.substringAfterLast('.', "").lowercase()
        // Split review tasks by file type — only tasks whose attached file matches the folder show that folder's badge
        val reviewVideoTasksForBadge = reviewTasks.filter { taskExt(it) !in FOLDER_DOC_EXTS && !it.isDeliverable }
        // The ForBadge lists come from all review tasks, while the All lists keep only tasks with
        // a thumbnail. Deliverable tasks are excluded from both. Any extension not in the document
        // set, an empty one included, counts as a video.
        val reviewDocTasksForBadge   = reviewTasks.filter { taskExt(it) in FOLDER_DOC_EXTS && !it.isDeliverable }
        val reviewVideoTasksAll = reviewInTaskFiles.filter { taskExt(it) !in FOLDER_DOC_EXTS && !it.isDeliverable }
        val reviewDocTasksAll   = reviewInTaskFiles.filter { taskExt(it) in FOLDER_DOC_EXTS && !it.isDeliverable }
        // Only the first entry of each list is used, as the extra fan thumbnail.
        val reviewVideoTasks = reviewVideoTasksAll.map { taskThumb(it) }
        val reviewDocTasks   = reviewDocTasksAll.map { taskThumb(it) }
        // Per-section unseen task detection — each folder only reacts to its own file type
        val unseenVideoTasksCount = reviewVideoTasksForBadge.count { it.id !in seenTaskIdsState.value }
        val unseenDocTasksCount   = reviewDocTasksForBadge.count   { it.id !in seenTaskIdsState.value }
        // These flags drive the square cards' active-task marker.
        val unseenVideoTasks = unseenVideoTasksCount > 0
        val unseenDocTasks   = unseenDocTasksCount > 0

        // sortedBy is stable and puts files that need attention after the others, which keep their
        // order. For example, [a (attention), b, c, d] becomes [b, c, d, a], so take(3) shows b, c
        // and d.
        fun sortedForFan(list: List<FileItem>) = list.sortedBy { f ->
            if (needsAttention(currentClientId, seenFileIdsState, reviewTaskIds, reviewTaskTitles, f)) 1 else 0
        }
        // Empty URLs are removed, so a file with no thumbnail and no Drive id takes no slot in the
        // fan.
        val folderCardVideoThumbs = sortedForFan(videoFiles).map { thumbUrl(it) }.filter { it.isNotEmpty() }
        val folderCardDocThumbs   = sortedForFan(docFiles).map { thumbUrl(it) }.filter { it.isNotEmpty() }
        val folderCardDelThumbs   = sortedForFan(delivFiles).map { thumbUrl(it) }.filter { it.isNotEmpty() }
        // 2 file thumbs + 1 review-task thumb when a review task with a thumbnail exists for that file type, else 3 file thumbs
        val folderCardVideoAllThumbs = reviewVideoTasks.firstOrNull()?.let { folderCardVideoThumbs.take(2) + it } ?: folderCardVideoThumbs.take(3)
        // For example, one video thumbnail v1 plus a review thumbnail r gives [v1, r]; three file
        // thumbnails and no review task give [v1, v2, v3].
        val folderCardDocAllThumbs   = reviewDocTasks.firstOrNull()?.let   { folderCardDocThumbs.take(2)   + it } ?: folderCardDocThumbs.take(3)
        // Deliverables have no review-task thumbnail, only up to three file thumbnails.
        val folderCardDelThumbsShown = folderCardDelThumbs.take(3)

        // ── NEW badge logic ──
        // Each section badge covers both new files and new review tasks of that file type
        val newVideoFiles = videoFiles.filter { isUnseenFolderFile(seenFileIdsState, it) }
        // Uses the looser unseen test, so files the current client uploaded count too. That is
        // what lets the "File added" label appear.
        val newDocFiles   = docFiles.filter { isUnseenFolderFile(seenFileIdsState, it) }
        val newDelivFiles = delivFiles.filter { isUnseenFolderFile(seenFileIdsState, it) }
        val hasNewVideos = newVideoFiles.isNotEmpty()
        val hasNewDocs   = newDocFiles.isNotEmpty()
        val hasNewDeliv  = newDelivFiles.isNotEmpty()
        // For example, 2 new video files plus 1 unseen video review task give a badge of 3.
        val videoBadgeCount   = newVideoFiles.size + unseenVideoTasksCount
        val docBadgeCount     = newDocFiles.size + unseenDocTasksCount
        // The deliverables badge counts new files only.
        val delivBadgeCount   = newDelivFiles.size

        // ── Balance due ──
        val isInvoice = { q: Quote ->
            q.type == "invoice" ||
            q.sourceQuoteId.isNotEmpty() ||
            q.title.contains("invoice", ignoreCase = true)
        }

        // Quotations: everything that isn't an invoice
        val quotesOnly = quotesState.value.filter { !isInvoice(it) }

        // Paid invoices
        val paidInvoices = quotesState.value.filter { isInvoice(it) && it.status == QuoteStatus.PAID }
        // pendingFromQuotes subtracts this total from the sum of all non-invoice quotes and floors
        // at zero. For example, quotes of 1000 and 500 with 600 paid give 900, and 2000 paid gives
        // 0.
        val invoicePaidAmount = paidInvoices.sumOf { it.amount }

        // Pending = quotations - paid invoices
        val pendingFromQuotes = (quotesOnly.sumOf { it.amount } - invoicePaidAmount).coerceAtLeast(0.0)

        // Paid "Balance Payment" invoices
        val balancePaymentPaid = quotesState.value
            .filter { it.type == "invoice" && it.title == "Balance Payment" && it.status == QuoteStatus.PAID }
            .sumOf { it.amount }

        // Use the user's amountRemaining when > 0, else fall back to the quotes-computed value.
        val baseAmountRemaining = userState.value?.amountRemaining?.takeIf { it > 0 } ?: pendingFromQuotes
        // The user's amountRemaining is used only when it is positive; otherwise the quote-based
        // figure is used. Paid "Balance Payment" invoices, which need an exact type and title
        // match, are then subtracted. For example, 900 minus 300 gives 600, and the result never
        // goes below 0.
        val amountRemaining = (baseAmountRemaining - balancePaymentPaid).coerceAtLeast(0.0)

        // ── Deliverable gate ──
        val hasBalanceDue = !isAdminView && amountRemaining > 0
        // hasBalanceDue is never true in admin view. An admin lock comes only from the
        // "deliverables" key in lockedFolders.
        val adminLockedDelivFolder = lockedFolders.contains("deliverables")
        val deliverableAccessLocked = hasBalanceDue || adminLockedDelivFolder

        // Admins always see the deliverables card; clients see it only when at least one
        // deliverable file exists.
        if (isAdminView || currentProjectFiles.any { effectiveFolder(it) == "deliverables" }) {
            // The description shows the balance message first, then the studio lock, then any
            // override. While locked, the badge count is forced to 0. The click lambda is
            // remembered with its lock flags and new-file list as keys, so it is rebuilt when they
            // change. A long press opens the folder menu with an action that switches to the
            // deliverables tab.
            WorkspaceWideCard(
                title = homeTabFolderLabel(folderOverrides, "deliverables", "Deliverables"),
                description = if (hasBalanceDue) "Pay to unlock your files" else if (adminLockedDelivFolder) "Locked by studio" else (homeTabFolderDesc(folderDescOverrides, "deliverables", "Final outputs and reviews")),
                fileCount = deliverableCount,
                thumbnails = folderCardDelThumbsShown,
                onClick = remember(hasBalanceDue, adminLockedDelivFolder, newDelivFiles, viewModel, onTab) { {
                    // With a balance due, a tap opens the locked sheet. With only an admin lock,
                    // it does nothing. Otherwise every new deliverable is marked seen before
                    // switching tabs, which clears the badge.
                    when {
                        hasBalanceDue -> { showLockedDelivSheet.value = true }
                        adminLockedDelivFolder -> { /* admin-locked: disabled */ }
                        else -> { newDelivFiles.forEach { viewModel.markFileSeen(it.id) }; onTab(ClientTab.DELIVERABLES) }
                    }
                } },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                folderColor = homeTabFolderColor(folderOverrides, "deliverables", folderGold),
                newCount = if (deliverableAccessLocked) 0 else delivBadgeCount,
                newBadgeLabel = when {
                    // The label appears only when one of the new files was uploaded by the current
                    // client.
                    newDelivFiles.any { it.uploadedBy == currentClientId } -> "File added"
                    else -> null
                },
                isLocked = deliverableAccessLocked,
                onLongClick = remember(folderDescOverrides, folderOverrides, onTab) { { folderMenuTarget.value = WorkspaceFolder("deliverables", "Deliverables", homeTabFolderDesc(folderDescOverrides, "deliverables", "Final outputs and reviews"), homeTabFolderColor(folderOverrides, "deliverables", folderGold)) { onTab(ClientTab.DELIVERABLES) } } }
            )
            // The gap is added only when the card is shown.
            Spacer(Modifier.height(14.dp))
        }

        // Both square cards take weight 1f, so they split the row width evenly.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Determine lock states first
            val videosAdminLocked = lockedFolders.contains("videos")
            // Lock state is read from lockedFolders by fixed folder keys.
            val docsAdminLocked = lockedFolders.contains("documents")

            // Videos & Images — show NEW badge using list-based detection
            WorkspaceSquareCard(
                title = homeTabFolderLabel(folderOverrides, "videos", "Videos & Images"),
                description = if (videosAdminLocked) "Locked by studio" else (homeTabFolderDesc(folderDescOverrides, "videos", "View and manage files")),
                fileCount = videoFileCount,
                thumbnails = folderCardVideoAllThumbs,
                onClick = remember(videosAdminLocked, newVideoFiles, viewModel, onTab) { { if (!videosAdminLocked) { newVideoFiles.forEach { viewModel.markFileSeen(it.id) }; onTab(ClientTab.FILES) } } },
                modifier = Modifier.weight(1f),
                folderColor = homeTabFolderColor(folderOverrides, "videos", folderGold),
                newCount = if (videosAdminLocked) 0 else videoBadgeCount,
                newBadgeLabel = when {
                    // Same "File added" rule as the deliverables card.
                    newVideoFiles.any { it.uploadedBy == currentClientId } -> "File added"
                    else -> null
                },
                isLocked = videosAdminLocked,
                hasActiveTasks = !videosAdminLocked && unseenVideoTasks,
                onLongClick = remember(folderDescOverrides, folderOverrides, onTab) { { folderMenuTarget.value = WorkspaceFolder("videos", "Videos & Images", homeTabFolderDesc(folderDescOverrides, "videos", "View and manage files"), homeTabFolderColor(folderOverrides, "videos", folderGold)) { onTab(ClientTab.FILES) } } }
            )
            // Documents — show NEW badge using list-based detection
            WorkspaceSquareCard(
                title = homeTabFolderLabel(folderOverrides, "documents", "Documents"),
                description = if (docsAdminLocked) "Locked by studio" else (homeTabFolderDesc(folderDescOverrides, "documents", "Scripts, briefs & notes")),
                fileCount = docCount,
                thumbnails = folderCardDocAllThumbs,
                onClick = remember(docsAdminLocked, newDocFiles, viewModel, onTab) { { if (!docsAdminLocked) { newDocFiles.forEach { viewModel.markFileSeen(it.id) }; onTab(ClientTab.DOCUMENTS) } } },
                modifier = Modifier.weight(1f),
                folderColor = homeTabFolderColor(folderOverrides, "documents", folderGold),
                newCount = if (docsAdminLocked) 0 else docBadgeCount,
                newBadgeLabel = when {
                    // The documents card follows the videos card, except its count includes quotes
                    // and a tap opens DOCUMENTS. A tap marks only new files seen, so the
                    // review-task part of a badge is not cleared by it.
                    newDocFiles.any { it.uploadedBy == currentClientId } -> "File added"
                    else -> null
                },
                isLocked = docsAdminLocked,
                false,
                hasActiveTasks = !docsAdminLocked && unseenDocTasks,
                onLongClick = remember(folderDescOverrides, folderOverrides, onTab) { { folderMenuTarget.value = WorkspaceFolder("documents", "Documents", homeTabFolderDesc(folderDescOverrides, "documents", "Scripts, briefs & notes"), homeTabFolderColor(folderOverrides, "documents", folderGold)) { onTab(ClientTab.DOCUMENTS) } } }
            )
        }

        // ── Custom folders (2-column grid) ──
        if (customFolders.isNotEmpty()) {
            // The custom folders have no lock, no balance gate and no review-task badge part.
            Spacer(Modifier.height(14.dp))
            // chunked(2) puts the folders two per row, so 5 folders give rows of 2, 2 and 1. The
            // gap is added only between rows.
            customFolders.chunked(2).forEachIndexed { rowIdx, rowItems ->
                if (rowIdx > 0) Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A label or color override replaces the folder's own value. A blank
                    // description falls back to "Custom folder" before any description override
                    // applies.
                    rowItems.forEach { folder ->
                        val folderOverride = folderOverrides[folder.id]
                        val label = folderOverride?.first ?: folder.label
                        val color = folderOverride?.second ?: folder.color
                        val desc = homeTabFolderDesc(folderDescOverrides, folder.id, folder.description.ifBlank { "Custom folder" })
                        // Custom folders are counted from filesState, not from currentProjectFiles
                        // as the fixed folders are.
                        val folderFiles = filesState.value.filter { effectiveFolder(it) == folder.id }
                        val folderFileCount = folderFiles.size
                        // The badge counts unseen files only, and the label follows the same
                        // uploader rule as the fixed cards.
                        val folderNewFiles = folderFiles.filter { isUnseenFolderFile(seenFileIdsState, it) }
                        val folderNewCount = folderNewFiles.size
                        val folderNewLabel = if (folderNewFiles.any { it.uploadedBy == currentClientId }) "File added" else null
                        // Uses the same fan order as the fixed folders, up to three thumbnails.
                        val folderThumbs = sortedForFan(folderFiles).map { thumbUrl(it) }.filter { it.isNotEmpty() }.take(3)
                        WorkspaceSquareCard(
                            title = label,
                            description = desc,
                            fileCount = folderFileCount,
                            thumbnails = folderThumbs,
                            onClick = remember(folderNewFiles, viewModel, folder) {
                                {
                                    // New files are marked seen before the folder opens.
                                    folderNewFiles.forEach { viewModel.markFileSeen(it.id) }
                                    openCustomFolderId.value = folder.id
                                }
                            },
                            modifier = Modifier.weight(1f),
                            folderColor = color,
                            newCount = folderNewCount,
                            newBadgeLabel = folderNewLabel,
                            onLongClick = remember(folder, label, desc, color) {
                                {
                                    // The menu action opens the same folder as a tap, without
                                    // marking files seen.
                                    folderMenuTarget.value = WorkspaceFolder(folder.id, label, desc, color) {
                                        openCustomFolderId.value = folder.id
                                    }
                                }
                            }
                        )
                    }
                    // A lone folder in the last row gets a weighted spacer, so its card keeps half
                    // the width instead of filling the row.
                    if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }

        // The bottom gap is always added, with or without custom folders.
        Spacer(Modifier.height(24.dp))
    }

    /**
     * The helpers read only their arguments and the seen-id state they are given.
     */
    companion object {
        /**
         * Uses the stored thumbnail URL if present, otherwise a Drive thumbnail at width 200 built
         * from the Drive id, otherwise "". Callers drop the empty string.
         */
        private fun thumbUrl(f: FileItem): String = f.thumbnailUrl.ifBlank { f.driveFileId.takeIf { it.isNotBlank() }?.let { "https://drive.google.com/thumbnail?id=$it&sz=w200" } ?: "" }

        /**
         * A file counts as new only when it is unseen, its uploader is known, and the uploader is
         * neither the current client nor the literal "client" in any case.
         */
        private fun isNewFile(
            currentClientId: String,
            seenFileIds: State<Set<String>>,
            f: FileItem
        ): Boolean =
            f.id !in seenFileIds.value &&
                !f.uploadedBy.isBlank() &&
                f.uploadedBy != currentClientId &&
                !f.uploadedBy.equals("client", ignoreCase = true)

        /**
         * Only unseen with a known uploader, so files uploaded by the client count here, unlike
         * isNewFile.
         */
        private fun isUnseenFolderFile(seenFileIds: State<Set<String>>, f: FileItem): Boolean =
            f.id !in seenFileIds.value && !f.uploadedBy.isBlank()

        /**
         * Since && binds tighter than ||, each line is its own condition. A file is in review if
         * it is pending approval, or its deliverable or feedback task id is a review task, or its
         * task title matches a review task's title. Blank ids and titles never match.
         */
        private fun isInReview(
            reviewTaskIds: Set<String>,
            reviewTaskTitles: Set<String>,
            f: FileItem
        ): Boolean =
            f.requiresApproval && f.approvalStatus == FileApprovalStatus.PENDING ||
                f.deliverableTaskId.isNotBlank() && f.deliverableTaskId in reviewTaskIds ||
                f.reviewFeedbackTaskId.isNotBlank() && f.reviewFeedbackTaskId in reviewTaskIds ||
                f.taskTitle.isNotBlank() && f.taskTitle in reviewTaskTitles

        /**
         * Used only to order the thumbnail fan, where files that are new or in review go last.
         */
        private fun needsAttention(
            currentClientId: String,
            seenFileIds: State<Set<String>>,
            reviewTaskIds: Set<String>,
            reviewTaskTitles: Set<String>,
            f: FileItem
        ): Boolean = isNewFile(currentClientId, seenFileIds, f) || isInReview(reviewTaskIds, reviewTaskTitles, f)
    }
}
