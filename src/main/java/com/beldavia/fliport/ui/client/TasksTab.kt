/*
 * Builds the Tasks tab from the view model's tasks, projects, files and current user, filtered to
 * the selected project and sorted so that tasks awaiting the client come first. Every way of
 * opening a file goes through one remembered set of viewer states, which the task cards,
 * submission cards and feedback previews share and ClientFileViewers draws. Attaching runs as a
 * chain: attachingTaskId is handed to each card's AttachTaskAction, an effect opens the system
 * picker when the id is set, and the picker result starts an upload. A coroutine then waits for
 * the review submission and either marks the task REVIEW or marks the attach as failed. The
 * studio's delete and add-task dialogs come last.
 */
package com.beldavia.fliport.ui.client

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.isVideoFile
import com.beldavia.fliport.ui.theme.FIcons
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import com.beldavia.fliport.viewmodel.awaitSubmitTaskForReview
import kotlinx.coroutines.launch

/**
 * The project's tasks: work waiting for the client's approval first, then the rest by their
 * order. The client approves, asks for changes, opens and attaches files; in the studio's view
 * tasks can also be added, deleted, taken back or set to need approval.
 */
@Composable
fun TasksTab(
    viewModel: ClientViewModel,
    drawerState: DrawerState,
    isAdminView: Boolean,
    adminViewModel: AdminViewModel,
    selectedProjectId: String,
    onBackToInbox: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val allTasks by viewModel.workflowTasks.collectAsState()
    val projects by viewModel.projects.collectAsState()
    val files by viewModel.files.collectAsState()
    val user by viewModel.currentUser.collectAsState()
    val scrollToTaskId by viewModel.scrollToTaskId.collectAsState()
    // One remembered holder of download and viewer state; a single downloadingFileId tracks which
    // file is downloading.
    val viewers = rememberClientViewerStates()
    val listState = rememberLazyListState()
    val showAddTask = remember { mutableStateOf(false) }
    val attachingTaskId = remember { mutableStateOf<String?>(null) }
    // Per-task upload state keyed by task id. An entry exists from the start of an upload until it
    // succeeds, and it stays as Failed otherwise.
    val attachStates = remember { mutableStateMapOf<String, AttachState>() }
    var deleteTarget by remember { mutableStateOf<ProjectTask?>(null) }

    // A blank selectedProjectId keeps the tasks of every project. Sorting by a descending Boolean
    // puts true first, so tasks with sortOrder 1 (to do), 2 (review, waiting on client) and 3 end
    // up in the order 2, 1, 3.
    val tasks = allTasks
        .filter { selectedProjectId.isBlank() || it.projectId == selectedProjectId }
        .sortedWith(compareByDescending<ProjectTask> { it.status == TaskStatus.REVIEW && it.waitingOn == "client" }.thenBy { it.sortOrder })

    // While this tab is composed, system back goes to the inbox instead of taking the default back
    // action.
    BackHandler { onBackToInbox() }

    // Home's "View tasks" asks for the first unfinished task to be brought into view.
    LaunchedEffect(scrollToTaskId, tasks.size) {
        val target = scrollToTaskId ?: return@LaunchedEffect
        val index = tasks.indexOfFirst { it.id == target }
        // The header is list item 0, so task index 2 is list item 3. The empty-state item exists
        // only when there are no tasks, so it never shifts this offset.
        if (index >= 0) listState.animateScrollToItem(index + 1)
        // The request is cleared even when the task isn't in the list yet, so a later change in
        // tasks.size does not retry it.
        viewModel.requestScrollToTask(null)
    }

    // GetContent hands back a null uri when the user cancels the picker.
    val attachPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val task = tasks.firstOrNull { it.id == attachingTaskId.value }
        // Resetting the id lets the effect below fire again when the same task is attached once
        // more; a key that never changes would not relaunch it.
        attachingTaskId.value = null
        // The user is copied to a local so the null check below smart-casts; the delegated
        // property itself cannot be smart-cast.
        val client = user
        if (uri == null || task == null || client == null) return@rememberLauncherForActivityResult
        val name = displayName(context, uri)
        // An unknown content type falls back to the wildcard MIME.
        val mime = context.contentResolver.getType(uri) ?: "*/*"
        // This entry, with progress 0f, makes TaskCard show the uploading line and hide Attach
        // file.
        attachStates[task.id] = AttachState.Uploading(uri, name, mime, 0f)
        adminViewModel.uploadFile(uri, name, mime, task.projectId, task.projectTitle, client.id, client.name, false, task.title)
        scope.launch {
            // The task goes to the studio's review once its file is up.
            viewModel.awaitSubmitTaskForReview {
                viewModel.updateTaskStatus(task.id, TaskStatus.REVIEW, taskTitle = task.title)
                attachStates.remove(task.id)
            }
            // The block clears the entry on success, so an entry still Uploading after the wait
            // means the block did not clear it, and the card then shows the try-again message.
            if (attachStates[task.id] is AttachState.Uploading) attachStates[task.id] = AttachState.Failed(uri, name, mime)
        }
    }
    // The picker opens each time attachingTaskId changes to a non-null id, and it accepts any
    // content type.
    LaunchedEffect(attachingTaskId.value) { if (attachingTaskId.value != null) attachPicker.launch("*/*") }

    fun openTaskFile(task: ProjectTask) {
        // Takes the text after the last dot, or an empty string when there is no dot: cut.v2.mp4
        // gives mp4.
        val ext = task.attachedFileName.substringAfterLast('.', "")
        val item = FileItem(
            id = task.id, name = task.attachedFileName, ext = ext, driveFileId = task.fileId,
            driveViewLink = task.attachedFileUrl, thumbnailUrl = task.attachedFileThumbnailUrl,
        )
        // With a file id, the shared click handler is built and invoked at once; without one,
        // downloadTaskFile is used instead.
        if (task.fileId.isNotBlank()) {
            TasksTabFileClick(
                viewModel, item, context, scope, viewers.downloadingFileId, viewers.downloadProgress, viewers.downloadError, viewers.docViewFile,
                viewers.previewFile, viewers.previewUri, viewers.pdfFile, viewers.pdfLocalFile, viewers.videoFile, viewers.videoLocalFile,
            )()
        } else if (viewers.downloadingFileId.value == null) {
            // This branch runs only while no download is in progress, so a tap during a download
            // is ignored. showStream is a fresh state made for this single call and is not
            // remembered.
            val showStream = mutableStateOf(false)
            scope.launch {
                downloadTaskFile(
                    task, ext, "", item, isVideoFile(ext), null, viewModel, context, viewers.docViewFile, viewers.reviewTaskForViewer,
                    viewers.videoFile, viewers.videoLocalFile, showStream, viewers.downloadingFileId, viewers.downloadProgress, viewers.downloadBytes,
                    viewers.previewFile, viewers.previewUri, viewers.pdfFile, viewers.pdfLocalFile, viewers.downloadError,
                )
            }
        }
    }

    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 24.dp)) {
        // The header item's result is invoked with the item scope as receiver and gets
        // showAddTask, which the add-task dialog below reads.
        item { TasksTabHeaderItem(scope, drawerState, isAdminView, showAddTask)(this) }
        if (tasks.isEmpty()) {
            item { EmptyState(FIcons.Projects, "No tasks yet", "The studio's work on your project shows here.") }
        }
        // Task ids are the item keys and must be unique; Compose throws on duplicate keys.
        itemsIndexed(tasks, key = { _, t -> t.id }) { index, task ->
            val waitingOnClient = task.status == TaskStatus.REVIEW && task.waitingOn == "client"
            val hasFile = task.fileId.isNotBlank() || task.attachedFileUrl.isNotBlank()
            Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                // The submission card appears above the task card only for a task that has a file
                // and either waits for the client or is a deliverable; other tasks get the task
                // card alone.
                if (hasFile && (waitingOnClient || task.isDeliverable)) {
                    val cached = task.fileId.takeIf { it.isNotBlank() }?.let {
                        // Only a cached copy that exists counts. Otherwise cached is null, and the
                        // card reads View instead of Open.
                        FileDownloader.cachedFile(context, it, task.attachedFileName.substringAfterLast('.', "")).takeIf { f -> f.exists() }
                    }
                    // Progress and byte counts go only to the card whose task id is being
                    // downloaded. Approve and Request changes are hidden in the studio's view.
                    TaskSubmissionCard(
                        task, cached, task.title,
                        if (task.isDeliverable) "Final deliverable · ${task.attachedFileName}" else task.attachedFileName,
                        index, Modifier,
                        downloading = viewers.downloadingFileId.value == task.id,
                        progress = if (viewers.downloadingFileId.value == task.id) viewers.downloadProgress.value else null,
                        downloadBytes = if (viewers.downloadingFileId.value == task.id) viewers.downloadBytes.value else null,
                        waitingOnClient = waitingOnClient && !isAdminView,
                        onOpen = { openTaskFile(task) },
                        onRequestChanges = { viewModel.updateTaskStatus(task.id, TaskStatus.IN_PROGRESS, taskTitle = task.title) },
                        onApprove = ApproveTaskAction(viewModel, task),
                        selected = 0, page = 0, tab = 0,
                    )
                }
                // onStatusChange maps the card's values: a Boolean from the approval switch,
                // "undo" and "changes". Any other value does nothing.
                TaskCard(
                    task, index, tasks.size,
                    onOpenFile = { openTaskFile(task) },
                    onDelete = { deleteTarget = task },
                    onApprove = ApproveTaskAction(viewModel, task),
                    onAttachFile = AttachTaskAction(task, attachingTaskId),
                    onStatusChange = { action ->
                        when (action) {
                            is Boolean -> UpdateTaskApprovalAction(adminViewModel, task)(action)
                            "undo" -> UndoTaskApprovalAction(viewModel, task)()
                            "changes" -> viewModel.updateTaskStatus(task.id, TaskStatus.IN_PROGRESS, taskTitle = task.title)
                        }
                    },
                    waitingOnClient = waitingOnClient,
                    clientViewModel = viewModel,
                    isAdminView = isAdminView,
                    hasFile = if (hasFile) 1 else 0,
                    uploading = if (attachStates[task.id] is AttachState.Uploading) 1 else 0,
                    uploadFailed = if (attachStates[task.id] is AttachState.Failed) 1 else 0,
                )
                // Frames the client marked up on this task's work.
                val feedback = files.filter { it.reviewFeedbackTaskId == task.id }
                // Feedback files come from the shared files list, matched by reviewFeedbackTaskId,
                // and a tap downloads and opens one through the same viewer states.
                if (feedback.isNotEmpty()) {
                    Text("Your feedback", color = inkMute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(feedback.size) { i ->
                            with(FeedbackPreviewItem(feedback, 220.dp, false, { f ->
                                scope.launch {
                                    downloadAndOpen(viewModel, f, viewers.docViewFile, viewers.downloadingFileId, viewers.downloadProgress, context, viewers.previewFile, viewers.previewUri, viewers.pdfFile, viewers.pdfLocalFile, viewers.videoFile, viewers.videoLocalFile, viewers.downloadError)
                                }
                            }, null)) { this@items.invoke(i) }
                        }
                    }
                }
            }
        }
    }

    // This reads the viewer states that every open path above writes.
    ClientFileViewers(viewers, viewModel)

    // deleteTarget is set from a card's delete button, and both Delete and Cancel clear it, which
    // closes the dialog.
    deleteTarget?.let { task ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("Delete \"${task.title}\"?", fontWeight = FontWeight.Bold) },
            text = { Text("The task is removed from the client's project.") },
            confirmButton = { TextButton(onClick = { DeleteTaskAction(viewModel, task)(); deleteTarget = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Cancel") } },
        )
    }

    if (showAddTask.value) {
        // These remember calls sit inside the if, so the typed text is dropped when the dialog
        // closes and the next dialog starts empty.
        var title by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        // Falls back to the first project when the selected id is blank or unknown; with no
        // projects at all, Add stays disabled.
        val project = projects.firstOrNull { it.id == selectedProjectId } ?: projects.firstOrNull()
        AlertDialog(
            onDismissRequest = { showAddTask.value = false },
            title = { Text("New task", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true)
                    OutlinedTextField(description, { description = it }, label = { Text("Description") })
                }
            },
            confirmButton = {
                TextButton(enabled = title.isNotBlank() && project != null, onClick = {
                    project?.let { adminViewModel.createProjectTask(it, title.trim(), description.trim(), null, "") }
                    showAddTask.value = false
                }) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { showAddTask.value = false }) { Text("Cancel") } },
        )
    }
}
