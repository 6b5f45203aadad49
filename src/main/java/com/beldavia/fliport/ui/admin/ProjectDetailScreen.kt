/*
 * Shows one project's header and task list and, for admins, lets them add tasks with an optional
 * attachment. ProjectDetailScreen draws the title, a status chip and a progress bar, then lists
 * the tasks as ProjectTaskCard entries. Local flags open AddProjectTaskSheet or EditDueDateDialog.
 * The sheet collects a title, a description and a file from the device picker or the camera,
 * passes them to AdminViewModel.createProjectTask, and then watches the view model's shared
 * uploadState to know when to close. Admin controls are drawn when isAdmin is true, but the sheet
 * and dialog open only when an AdminViewModel is also passed.
 */
package com.beldavia.fliport.ui.admin

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.viewmodel.AdminViewModel
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PersonPin
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.theme.MonoFamily
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.orangeDark
import com.beldavia.fliport.ui.theme.panel
import com.beldavia.fliport.ui.theme.surfaceAlt
import com.beldavia.fliport.viewmodel.UploadState
import java.io.File

/**
 * Titles offered as one-tap chips in AddProjectTaskSheet, in this display order; the list matches,
 * title for title, the eight stages defaultTasksForService gives explainer and animation services.
 */
private val TASK_PRESETS = listOf(
    "Script Upload",
    "Storyboard Review",
    "Character Design",
    "Background Art",
    "Animation Draft",
    "Voice Over",
    "Sound & Music",
    "Final Review"
)

private val TASK_PRESET_DESCRIPTIONS = mapOf(
    "Script Upload" to "Please upload the final approved script so we can begin production.",
    "Storyboard Review" to "Review the storyboard panels and approve before we proceed to animation.",
    "Character Design" to "Approve the character design concepts including colors, proportions and style.",
    "Background Art" to "Review and approve the background illustrations for each scene.",
    "Animation Draft" to "Review the animation draft and confirm timing, movement and transitions.",
    "Voice Over" to "Approve the voice over recording before it is mixed into the final cut.",
    "Sound & Music" to "Review the sound effects and background music selection for the project.",
    "Final Review" to "Final review of the completed project before delivery. Please approve to confirm."
)

/**
 * Stateless about the data: project and tasks come from the caller, so the screen only redraws
 * when the caller passes new values; adminViewModel is needed only for the admin actions that
 * write.
 */
@Composable
fun ProjectDetailScreen(
    project: Project,
    tasks: List<ProjectTask>,
    isAdmin: Boolean,
    adminViewModel: AdminViewModel? = null,
    onBack: () -> Unit
) {
    // Both flags live only in this composition, so the sheet and dialog close if the screen leaves
    // composition.
    var showAddTask by remember { mutableStateOf(false) }
    var showEditDueDate by remember { mutableStateOf(false) }

    // Routes the system back gesture to the same onBack as the toolbar arrow, so both leave the
    // screen the same way.
    BackHandler(onBack = onBack)

    Box(modifier = Modifier.fillMaxSize().background(pageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {

            Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFF12111E)) {
                Column(modifier = Modifier.statusBarsPadding()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.Default.ArrowBack, "Back", modifier = Modifier.size(20.dp))
                        }
                        Column(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
                            Text(project.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            // Clients see only their own projects' titles, so the client name line
                            // is shown to admins only.
                            if (isAdmin) {
                                Text(project.clientName, color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp)
                            }
                        }
                        // The enum name becomes the label with underscores turned to spaces, e.g.
                        // ON_HOLD shows as "ON HOLD"; the when is exhaustive, so a new
                        // ProjectStatus must get a tone here before this compiles.
                        StatusChip(
                            project.status.name.replace("_", " "),
                            when (project.status) {
                                ProjectStatus.ACTIVE -> ChipTone.SUCCESS
                                ProjectStatus.REVIEW -> ChipTone.WARNING
                                ProjectStatus.COMPLETED -> ChipTone.NEUTRAL
                                ProjectStatus.ON_HOLD -> ChipTone.ERROR
                            }
                        )
                        // The due date button needs the view model to save, so it is hidden for
                        // admins opened without one.
                        if (isAdmin && adminViewModel != null) {
                            IconButton(onClick = { showEditDueDate = true }) {
                                Icon(Icons.Default.Schedule, "Edit due date", modifier = Modifier.size(20.dp))
                            }
                        }
                        Spacer(modifier = Modifier.width(4.dp))
                    }

                    // Progress is read as a percentage: 45 fills 45 / 100f = 0.45 of the bar's
                    // width over the faint track.
                    Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.1f))) {
                        Box(modifier = Modifier.fillMaxWidth(project.progress / 100f).fillMaxHeight().background(orange))
                    }
                }
            }

            Box(modifier = Modifier.fillMaxSize()) {
                // An empty list shows a centred placeholder instead of the LazyColumn, with a hint
                // that differs for admins and clients.
                if (tasks.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        EmptyState(
                            Icons.Default.Assignment,
                            "No tasks yet",
                            if (isAdmin) "Tap + to add a task for this project" else "Tasks from the studio will appear here"
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        item {
                            Text("Tasks", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                        // Higher sortOrder comes first, and ties fall back to the smaller
                        // createdAt first; e.g. orders 2, 1, 1 with createdAt 50 and 10 on the two
                        // 1s list as 2, then the 10, then the 50.
                        val sortedTasks = tasks.sortedWith(
                            compareByDescending<ProjectTask> { it.sortOrder }.thenBy { it.createdAt }
                        )
                        items(sortedTasks) { task ->
                            ProjectTaskCard(task)
                        }
                        // Bottom padding so the final card clears the FAB
                        item { Spacer(modifier = Modifier.height(96.dp)) }
                    }
                }

                // The add button only sets the flag; the sheet below also requires a non-null view
                // model, so without one the tap does nothing visible.
                if (isAdmin) {
                    FloatingActionButton(
                        onClick = { showAddTask = true },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
                        shape = RoundedCornerShape(16.dp),
                        containerColor = orange,
                        contentColor = Color.Black
                    ) {
                        Icon(Icons.Default.Add, "Add task", modifier = Modifier.size(24.dp))
                    }
                }
            }
        }
    }

    // Drawn outside the Box so the modal sheet is not clipped by the screen layout; dismissing it
    // only resets the flag.
    if (showAddTask && adminViewModel != null) {
        AddProjectTaskSheet(
            project = project,
            viewModel = adminViewModel,
            onDismiss = { showAddTask = false }
        )
    }

    // Saving sends the new due date to the view model and closes the dialog in the same step; the
    // header picks up the change only when the caller passes an updated project.
    if (showEditDueDate && adminViewModel != null) {
        EditDueDateDialog(
            project = project,
            onDismiss = { showEditDueDate = false },
            onSave = { newDue ->
                adminViewModel.updateProjectDueDate(project.id, newDue)
                showEditDueDate = false
            }
        )
    }
}

// Task card showing a task's status, title, description, attachment and waiting state.
@Composable
fun ProjectTaskCard(task: ProjectTask) {
    // Shared shape so the shadow and the clip follow the same rounded outline.
    val shape = RoundedCornerShape(16.dp)
    // Each status maps to a fixed label and tone; the when is exhaustive, so a new TaskStatus must
    // be added here.
    val (chipLabel, chipTone) = when (task.status) {
        TaskStatus.TODO -> "To Do" to ChipTone.NEUTRAL
        TaskStatus.IN_PROGRESS -> "In Progress" to ChipTone.ACCENT
        TaskStatus.REVIEW -> "Review" to ChipTone.WARNING
        TaskStatus.DONE -> "Done" to ChipTone.SUCCESS
    }
    Box(
        Modifier
            .fillMaxWidth()
            .shadow(3.dp, shape)
            .clip(shape)
            .background(Color.White)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(36.dp).background(orangeContainer, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Filled.Assignment, null, modifier = Modifier.size(18.dp), tint = orange) }
                Column(modifier = Modifier.weight(1f)) {
                    // Done tasks are dimmed and struck through so finished work reads as closed at
                    // a glance.
                    Text(
                        task.title, color = if (task.status == TaskStatus.DONE) inkMute else ink,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        textDecoration = if (task.status == TaskStatus.DONE) TextDecoration.LineThrough else TextDecoration.None
                    )
                    // Blank descriptions add no line; long ones are cut to two lines.
                    if (task.description.isNotEmpty()) {
                        Text(task.description, color = inkDim, fontSize = 12.sp, maxLines = 2)
                    }
                }
                StatusChip(chipLabel, chipTone)
            }
            // An attachment is drawn only when both its name and its URL are present; the name
            // decides how it is shown and the URL is what opens.
            if (task.attachedFileName.isNotEmpty() && task.attachedFileUrl.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                val ctx = LocalContext.current
                // Extension is the text after the last dot, lowercased: "Cut.MP4" gives "mp4", and
                // a name with no dot gives "", which counts as neither image nor video.
                val ext = task.attachedFileName.substringAfterLast(".", "").lowercase()
                val isImage = ext in listOf("png", "jpg", "jpeg", "gif", "webp")
                // Any other extension, including documents, falls to the plain link row below.
                val isVideo = ext in listOf("mp4", "mov", "avi", "mkv", "webm")
                // Derive file ID for thumbnail fallback
                val driveId = Regex("/file/d/([^/]+)").find(task.attachedFileUrl)?.groupValues?.get(1)
                    ?: Regex("[?&]id=([^&]+)").find(task.attachedFileUrl)?.groupValues?.get(1)
                    ?: task.fileId
                // Prefer the stored thumbnail URL
                // Convert lh3 URLs to the /thumbnail endpoint
                val thumb = task.attachedFileThumbnailUrl
                // Order of choice: a stored thumbnail wins, and an
                // lh3.googleusercontent.com/d/<id> one is rewritten to the Drive thumbnail
                // endpoint at width 400; otherwise a media file with a Drive id builds that
                // endpoint from the id; otherwise there is no image. E.g. a URL containing
                // /file/d/abc123/view with no stored thumbnail gives thumbnail?id=abc123&sz=w400.
                val thumbnailUrl = when {
                    thumb.isNotEmpty() -> {
                        // Stops the id at the first ?, & or /, so any size suffix on the lh3 link
                        // is dropped.
                        val lh3Id = Regex("""lh3\.googleusercontent\.com/d/([^?&/]+)""").find(thumb)?.groupValues?.get(1)
                        if (lh3Id != null) "https://drive.google.com/thumbnail?id=$lh3Id&sz=w400" else thumb
                    }
                    (isImage || isVideo) && driveId.isNotEmpty() -> "https://drive.google.com/thumbnail?id=$driveId&sz=w400"
                    else -> null
                }
                // Images and videos get a tappable preview box up to 180dp tall; the whole box
                // opens the file.
                if (isImage || isVideo) {
                    Box(
                        Modifier.fillMaxWidth().heightIn(max = 180.dp).clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF1A1A2E))
                            .clickable {
                                // Opens the attachment URL in whatever app handles it; NEW_TASK
                                // lets the start work from the context returned by LocalContext.
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(task.attachedFileUrl))
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                ctx.startActivity(intent)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Without a thumbnail the box keeps its dark background and still shows
                        // the name strip and, for video, the play badge.
                        if (thumbnailUrl != null) {
                            AsyncImage(
                                model = thumbnailUrl, contentDescription = task.attachedFileName,
                                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)),
                                contentScale = ContentScale.Crop
                            )
                        }
                        // A play badge sits over the thumbnail so videos can be told apart from
                        // images.
                        if (isVideo) {
                            Box(Modifier.size(40.dp).background(Color.Black.copy(0.55f), CircleShape), contentAlignment = Alignment.Center) {
                                Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(22.dp), tint = Color.White)
                            }
                        }
                        // Caption strip pinned to the bottom of the preview with a translucent
                        // backing so the name stays readable over any image.
                        Box(
                            Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color.Black.copy(0.45f),)
                                .padding(horizontal = 10.dp, vertical = 5.dp)
                        ) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(if (isVideo) Icons.Filled.VideoFile else Icons.Filled.Image, null, modifier = Modifier.size(13.dp), tint = Color.White)
                                Text(task.attachedFileName, color = Color.White, fontSize = 11.sp, modifier = Modifier.weight(1f), maxLines = 1)
                                Icon(Icons.Filled.OpenInNew, null, modifier = Modifier.size(12.dp), tint = Color.White)
                            }
                        }
                    }
                } else {
                    // Non-media attachments show as a compact link row that opens the same URL.
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(surfaceAlt)
                            .clickable {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(task.attachedFileUrl))
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                ctx.startActivity(intent)
                            }.padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.AttachFile, null, modifier = Modifier.size(16.dp), tint = orange)
                        Text(task.attachedFileName, color = orange, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1)
                        Icon(Icons.Filled.OpenInNew, null, modifier = Modifier.size(14.dp), tint = orange)
                    }
                }
            }
            // The banner shows during review even when waitingOn is blank, and for any non-blank
            // waitingOn in other statuses.
            if (task.status == TaskStatus.REVIEW || task.waitingOn.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                // Only the exact value "client" counts as waiting on the client; anything else,
                // including blank or "Client", is shown as waiting on the studio.
                val isClientWaiting = task.waitingOn == "client"
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isClientWaiting) orangeContainer else Color(0xFFEFF6FF))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        if (isClientWaiting) Icons.Filled.PersonPin else Icons.Filled.HourglassEmpty,
                        null, modifier = Modifier.size(13.dp),
                        tint = if (isClientWaiting) orangeDark else Color(0xFF2563EB)
                    )
                    Text(
                        if (isClientWaiting) "Waiting on: Client" else "Waiting on: Studio",
                        color = if (isClientWaiting) orangeDark else Color(0xFF1D4ED8),
                        fontSize = 11.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // The client's comment is shown whatever the task status, as long as it is not empty.
            if (task.clientComment.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Speech-bubble box for the client's comment
                Box(Modifier.fillMaxWidth().padding(start = 8.dp), contentAlignment = Alignment.TopStart) {
                    // The near-square top-start corner against the rounded others gives the bubble
                    // its pointed look.
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 2.dp, topEnd = 10.dp, bottomEnd = 10.dp, bottomStart = 10.dp))
                            .background(Color(0xFFFFEEEE))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Chat, null, modifier = Modifier.size(13.dp), tint = Color(0xFFDC2626))
                            Text("Client says:", color = Color(0xFFDC2626), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        Text(task.clientComment, color = Color(0xFF7F1D1D), fontSize = 13.sp, lineHeight = 18.sp)
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun AddProjectTaskSheet(
    project: Project,
    viewModel: AdminViewModel,
    onDismiss: () -> Unit,
) {
    // Form state lives only in this sheet; reopening it starts from an empty form.
    var selectedPreset by remember { mutableStateOf<String?>(null) }
    var taskTitle by remember { mutableStateOf("") }
    var taskDesc by remember { mutableStateOf("") }
    var fileUri by remember { mutableStateOf<Uri?>(null) }
    var fileName by remember { mutableStateOf("") }
    // Set once Submit is pressed; it gates every upload reaction so a state left in the shared
    // view model from an earlier upload cannot close or lock a fresh sheet.
    var submitted by remember { mutableStateOf(false) }
    var showAttachSourceDialog by remember { mutableStateOf(false) }
    var cameraFileUri by remember { mutableStateOf<Uri?>(null) }
    val context = LocalContext.current
    val uploadState by viewModel.uploadState.collectAsState()
    // uploadState belongs to the view model and is shared, so both flags need submitted to be true
    // before they count.
    val isUploading = submitted && uploadState is UploadState.Uploading
    val uploadDone = submitted && uploadState is UploadState.Success

    // On success the shared state is cleared before closing, so the next sheet does not start with
    // a Success already set.
    LaunchedEffect(uploadDone) {
        if (uploadDone) { viewModel.clearUploadState(); onDismiss() }
    }
    // Submitted without an attached file: close right away
    LaunchedEffect(submitted) {
        // With no file there is no upload to wait for, so the sheet closes as soon as the task is
        // sent.
        if (submitted && fileUri == null) onDismiss()
    }

    // GetContent returns null when the user backs out, which sets fileUri to null and fileName to
    // "", removing any file chosen before.
    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        fileUri = uri
        // The display name comes from the provider's DISPLAY_NAME column on the first row; if the
        // query returns no cursor the name falls back to "".
        fileName = uri?.let {
            context.contentResolver.query(it, null, null, null, null)?.use { cursor ->
                val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                cursor.moveToFirst(); cursor.getString(nameIdx)
            }
        } ?: ""
    }
    // TakePicture only reports success, so the target URI is kept in cameraFileUri before launch
    // and read back here.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // A failed or cancelled capture leaves any earlier attachment untouched.
            cameraFileUri?.let { uri ->
                fileUri = uri
                // The attachment gets a name from the current time in milliseconds, not the temp
                // file's own name.
                fileName = "photo_${System.currentTimeMillis()}.jpg"
            }
        }
    }

    // The dialog has no confirm action; each option closes it and starts its launcher, and Cancel
    // just closes it.
    if (showAttachSourceDialog) {
        AlertDialog(
            onDismissRequest = { showAttachSourceDialog = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showAttachSourceDialog = false }) { Text("Cancel") }
            },
            title = {
                Text("Attach File", fontWeight = FontWeight.Bold, fontSize = 16.sp,
                    fontFamily = FontFamily.SansSerif)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(
                        onClick = { showAttachSourceDialog = false; filePicker.launch("*/*") },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Choose from device") }
                    // The camera needs a content URI it can write to, so a temp file in the cache
                    // directory is wrapped by FileProvider under the "<packageName>.provider"
                    // authority, which must be registered for getUriForFile to succeed.
                    TextButton(
                        onClick = {
                            showAttachSourceDialog = false
                            val f = File.createTempFile("task_", ".jpg", context.cacheDir)
                            val cameraUri = FileProvider.getUriForFile(
                                context, "${context.packageName}.provider", f
                            )
                            cameraFileUri = cameraUri
                            cameraLauncher.launch(cameraUri)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Take a photo") }
                }
            },
            containerColor = Color.White,
        )
    }

    // Skipping the half-expanded state opens the sheet at full height, so the form and the Submit
    // button are reachable without a drag.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swipes and outside taps are ignored while uploading, so the sheet cannot close partway
    // through an upload.
    ModalBottomSheet(
        onDismissRequest = { if (!isUploading) onDismiss() },
        sheetState = sheetState,
        containerColor = Color.White,
        shape = RoundedCornerShape(
            topStart = 24.dp, topEnd = 24.dp
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "Add Task",
                color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                "For: ${project.title}",
                color = inkDim, fontSize = 13.sp,
            )

            Text(
                "PICK A PRESET",
                color = inkMute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp,
            )
            // Chips scroll sideways; the selected one is filled orange, the rest use the panel
            // colour with a border.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(TASK_PRESETS) { preset ->
                    val isSelected = selectedPreset == preset
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(99.dp))
                            .background(
                                if (isSelected) orange
                                else panel
                            )
                            .border(
                                1.dp,
                                if (isSelected) orange
                                else border,
                                RoundedCornerShape(99.dp)
                            )
                            .clickable {
                                // A preset fills the title with its own text and clears the
                                // description.
                                selectedPreset = preset
                                taskTitle = preset
                                taskDesc = ""
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(
                            preset,
                            color = if (isSelected) Color.White else inkDim,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = MonoFamily,
                        )
                    }
                }
            }

            // Typing in the title drops the preset highlight, since the text no longer has to
            // match a preset.
            FlipportTextField(taskTitle, { taskTitle = it; selectedPreset = null; taskDesc = "" }, "Task title")

            FlipportTextField(
                taskDesc, { taskDesc = it }, "Description (optional)",
                singleLine = false,
            )

            // The button turns orange with a check once a file is attached and is disabled during
            // upload, so the attachment cannot change mid-upload.
            OutlinedButton(
                onClick = { showAttachSourceDialog = true },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !isUploading,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = if (fileUri != null) orange else inkDim,
                ),
                border = BorderStroke(
                    1.dp,
                    if (fileUri != null) orange
                    else border
                )
            ) {
                if (fileUri != null) {
                    Icon(Icons.Default.Check, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    // Falls back to "File attached" when the file name could not be read.
                    Text(fileName.ifBlank { "File attached" }, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, fontFamily = FontFamily.SansSerif)
                } else {
                    Icon(Icons.Default.AttachFile, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Attach file (optional)", fontFamily = FontFamily.SansSerif)
                }
            }

            AnimatedVisibility(visible = isUploading) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Progress is a fraction from 0 to 1. For example, 0.45 draws a 0.45 arc,
                    // and 0 shows an indeterminate spinner until the first progress update.
                    val progress = (uploadState as? UploadState.Uploading)?.progress ?: 0f
                    if (progress > 0f) {
                        CircularProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.size(16.dp),
                            color = orange,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = orange,
                            strokeWidth = 2.dp,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // The percentage is truncated, not rounded: 0.456 shows "45%". Outside the
                    // Uploading state the text is just "Uploading…".
                    Text(
                        (uploadState as? UploadState.Uploading)?.let {
                            if (it.progress > 0f) "Uploading ${fileName}… ${(it.progress * 100).toInt()}%"
                            else "Uploading ${fileName}…"
                        } ?: "Uploading…",
                        color = inkDim, fontSize = 12.sp, fontFamily = FontFamily.SansSerif,
                    )
                }
            }

            // The guard repeats the enabled condition, so a blank title or a second tap during
            // upload never creates a duplicate task.
            OrangeButton(
                if (isUploading) "Uploading…" else "Submit for Review",
                onClick = {
                    if (taskTitle.isNotBlank() && !isUploading) {
                        // fileUri may be null, which sends the task without an attachment; the
                        // view model is handed the name shown in the form.
                        viewModel.createProjectTask(
                            project, taskTitle, taskDesc, fileUri, fileName,
                        )
                        // Setting this after the call starts the closing path: the effect above
                        // closes at once when no file was attached, otherwise the sheet waits for
                        // the upload to succeed.
                        submitted = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = taskTitle.isNotBlank() && !isUploading,
            )
        }
    }
}
