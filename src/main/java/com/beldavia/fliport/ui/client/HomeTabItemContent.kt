package com.beldavia.fliport.ui.client

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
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
 * Renders exactly one hero card, in priority order: a ready deliverable, then a file awaiting
 * approval, then the first submitted task, and otherwise the workflow progress card.
 */
internal class HomeTabItemContent(
    private val deliverableFile: FileItem?,
    private val pendingApprovalFile: FileItem?,
    private val context: Context,
    private val currentProject: Project?,
    private val onWorkflowCardBounds: ((Rect) -> Unit)?,
    private val viewModel: ClientViewModel,
    private val scope: CoroutineScope,
    private val deliverableSaveLauncher: ManagedActivityResultLauncher<String?, Uri?>,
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
    private val statsOpError: State<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The top gap is added only for the deliverable and approval cards.
        if (deliverableFile != null || pendingApprovalFile != null) {
          Spacer(Modifier.height(8.dp))
        }
        if (deliverableFile != null) {
          // The card gets the cached copy only if it is already on disk; otherwise localFile is
          // null and nothing is downloaded here.
          val file = FileDownloader.cachedFile(
            context,
            deliverableFile.driveFileId,
            deliverableFile.ext
          )
          DeliverableReadyCard(
            file = deliverableFile,
            localFile = if (file.exists()) file else null,
            projectTitle = currentProject?.title,
            modifier = Modifier.onGloballyPositioned { coords ->
              onWorkflowCardBounds?.invoke(coords.boundsInWindow())
            },
            onView = {
              if (downloadingFileId.value == null) {
                // Both actions run only while no other download is in flight, since
                // downloadingFileId tracks a single file at a time.
                viewModel.markFileSeen(deliverableFile.id)
                scope.launch {
                  downloadDeliverable(
                    viewModel = viewModel,
                    file = deliverableFile,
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
                viewModel.markFileSeen(deliverableFile.id)
                scope.launch {
                  saveDeliverable(
                    viewModel = viewModel,
                    file = deliverableFile,
                    downloadingFileId = downloadingFileId,
                    downloadProgress = downloadProgress,
                    context = context,
                    saveLauncher = deliverableSaveLauncher,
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
                // The balance is read again at click time, and the amount and pending flag are set
                // before the payment starts. The reference falls back to "balance_unknown" when no
                // user is loaded.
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
          val file = FileDownloader.cachedFile(
            context,
            pendingApprovalFile.driveFileId,
            pendingApprovalFile.ext
          )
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
          // Only the first submitted task gets a card; taskCount still reports the size of
          // submittedTasksHero.
          val task = submittedTasksEarly.first()
          // Takes the text after the last dot, e.g. "cut.v2.mp4" gives "mp4". A name with no dot
          // gives "", which neither the video nor the image check is expected to match.
          val streamExt = task.attachedFileName.substringAfterLast('.', "")
          val streamFileItem = FileItem(
            id = task.id,
            name = task.attachedFileName,
            ext = streamExt,
            driveFileId = task.fileId,
            downloadUrl = task.attachedFileUrl,
            thumbnailUrl = task.attachedFileThumbnailUrl
          )
          // streamFileItem reuses the task id, so download progress below is matched against
          // task.id.
          val streamIsVideo = isVideoFile(streamExt)
          // Without a stored file id, take the Drive id from the attached link
          val driveId = task.fileId.ifBlank {
            // A link like ".../file/d/abc/view" gives "abc", and "...?id=abc&x=1" also gives
            // "abc". A link matching neither yields "", which turns off caching, streaming and
            // auto-download.
            Regex("/file/d/([^/?]+)").find(task.attachedFileUrl)?.groupValues?.get(1)
              ?: Regex("[?&]id=([^&]+)").find(task.attachedFileUrl)?.groupValues?.get(1) ?: ""
          }
          // Keyed on task and Drive id, so a different task starts with no downloaded file.
          val autoDownloadedReviewFile = remember(task.id, driveId) { mutableStateOf<File?>(null) }
          // A file from the auto-download wins; otherwise the disk cache is checked again on every
          // recomposition.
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
          // Runs once per key set. A failed download is ignored and not retried until the task,
          // Drive id or extension changes.
          LaunchedEffect(task.id, driveId, streamExt) {
            if (streamCached == null && driveId.isNotBlank()) {
              // Anything that is not a safe image, videos included, is fetched as "document".
              val fileType = if (FileDownloader.isSafeImage(streamExt)) "image" else "document"
              FileDownloader.downloadFromDrive(context, driveId, fileType, streamExt, onProgress = { }).onSuccess { authFile ->
                autoDownloadedReviewFile.value = authFile
              }
            }
          }
          // The player sheet shows only while this flag is set and the video is still uncached,
          // because streamUrl is null once a local copy exists.
          val showStStream = remember(task.id) { mutableStateOf(false) }
          if (showStStream.value && streamUrl != null) {
            VideoPlayerSheet(
              file = streamFileItem,
              downloadUrl = streamUrl,
              onDismiss = { showStStream.value = false },
              onExportFrame = { uri, name, dest -> viewModel.uploadAnnotatedFrame(uri, name, dest) },
              onAnnotationExported = { uri, label, dest, _ ->
                viewModel.uploadAnnotatedFrame(uri, "${task.title} [REVISION ANNOTATION] $label", dest)
              },
              onSubmitForReview = {
                submittedApprovalTarget.value = task
                showStStream.value = false
              },
              onExit = {
                showStStream.value = false
                onTab(ClientTab.HOME)
              },
              onRetry = { fileId, _, _, _ ->
                viewModel.requestSignedSubmittedStream(fileId)
              }
            )
          }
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
                // The task is marked seen before the download starts, so this happens even if the
                // download then fails.
                viewModel.markTaskSeen(task.id)
                scope.launch {
                  downloadSubmittedReview(
                    viewModel = viewModel,
                    task = task,
                    downloadingFileId = downloadingFileId,
                    streamExt = streamExt,
                    driveId = driveId,
                    streamFileItem = streamFileItem,
                    streamIsVideo = streamIsVideo,
                    streamCached = streamCached,
                    docViewFile = docViewFile,
                    reviewTaskForViewer = reviewTaskForViewer,
                    videoFile = videoFile,
                    videoLocalFile = videoLocalFile,
                    showStStream = showStStream,
                    downloadProgress = downloadProgress,
                    downloadBytes = downloadBytes,
                    context = context,
                    previewFile = previewFile,
                    previewUri = previewUri,
                    pdfFile = pdfFile,
                    pdfLocalFile = pdfLocalFile,
                    downloadError = downloadError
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
              // A missing or blank delivery date gives no due date, and the project's own dueDate
              // always takes precedence.
              return@let null
            }
            // Formats are tried in order and the first successful parse wins. "MMM" month names
            // are matched against the device locale, and an unparseable string gives null.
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
          // Tapping tasks scrolls to the first task not DONE, or passes null when every task is
          // done. Due-date editing needs both admin view and an AdminViewModel. Stats polling is
          // admin-only, and reloading stats needs a current project.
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
                // Does nothing when there is no current project.
                currentProject?.let { p ->
                  dueDateEditProject.value = p
                }
              }
            } else {
              // A null callback is passed when editing is not allowed.
              null
            },
            deliverables = currentProjectFiles.filter { effectiveFolder(it) == "deliverables" },
            onDeliverables = { onTab(ClientTab.DELIVERABLES) },
            project = currentProject,
            isAdmin = isAdminView,
            statsLoading = statsLoading.value,
            statsError = statsOpError.value,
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
