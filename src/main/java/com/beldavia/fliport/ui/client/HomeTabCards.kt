/*
 * Builds the cards of the client's home tab: small helpers choose a folder's label, description
 * and colour from the studio's overrides and pick a deliverable's thumbnail, three hero cards show
 * deliverables and submissions waiting on the client, a progress card sums up the project, and
 * folder cards show the workspace. Every hero card sits in HeroCard and opens with HeroLabel, and
 * all but the progress card also use HeroThumb. The folder cards share FolderCardFrame,
 * FolderIcon, FolderTitle and ThumbFan. Data arrives only through parameters and user actions
 * leave only through callbacks. The one piece of state kept here is the admin's post-link text
 * field.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.surface
import com.google.firebase.Timestamp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** The folder's label: the studio's override when one is set, else [default]. */
fun homeTabFolderLabel(overrides: Map<String, Pair<String, Color>>, id: String, default: String): String =
    overrides[id]?.first?.takeIf { it.isNotBlank() } ?: default

/** The folder's description: the studio's override when one is set, else [default]. */
fun homeTabFolderDesc(descOverrides: Map<String, String>, id: String, default: String): String =
    descOverrides[id]?.takeIf { it.isNotBlank() } ?: default

/** The folder's colour: the studio's override when one is set, else [default]. */
fun homeTabFolderColor(overrides: Map<String, Pair<String, Color>>, id: String, default: Color): Color =
    overrides[id]?.second ?: default

/** The stored thumbnail, else Drive's thumbnail of the file, else "". */
fun FileItem.deliverableThumbUrl(): String =
    thumbnailUrl.ifBlank { if (driveFileId.isNotBlank()) "https://drive.google.com/thumbnail?id=$driveFileId&sz=w400" else "" }

// The dark card every hero variant sits on.
@Composable
private fun HeroCard(modifier: Modifier, content: @Composable () -> Unit) {
    // The caller's modifier is applied first, so any size or placement it sets comes before the
    // full width and the 16dp side inset added here.
    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(22.dp),
        color = Color(0xFF1A1A1A),
    ) {
        // Children are stacked with 10dp gaps, so each hero variant only emits its rows and adds
        // no spacing of its own.
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

/**
 * Draws a 150dp cropped preview, or nothing at all when neither source is usable, so the card
 * closes up around the missing image.
 */
@Composable
private fun HeroThumb(url: String, localFile: File?) {
    // Order of preference: a local file wins only if it still exists on disk, then a non-blank
    // URL; a missing file and an empty URL give null. The type is Any? because Coil's AsyncImage
    // accepts both a File and a String.
    val model: Any? = localFile?.takeIf { it.exists() } ?: url.takeIf { it.isNotBlank() }
    if (model != null) {
        AsyncImage(
            model = model,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(14.dp)).background(Color.Black),
        )
    }
}

/**
 * The heading pair for every hero card: an upper-cased orange label, then the project title dimmed
 * beneath it, which is left out when it is null or blank.
 */
@Composable
private fun HeroLabel(text: String, projectTitle: String?) {
    Text(text.uppercase(), color = orange, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    if (!projectTitle.isNullOrBlank()) Text(projectTitle, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
}

/** A finished deliverable: view it, save it, or first pay the balance that locks it. */
@Composable
fun DeliverableReadyCard(
    file: FileItem,
    localFile: File?,
    projectTitle: String?,
    modifier: Modifier,
    onView: () -> Unit,
    onSave: () -> Unit,
    isDownloading: Boolean,
    downloadProgress: Float?,
    showBalancePayment: Boolean,
    balanceAmount: Double,
    onPayBalance: () -> Unit,
) {
    HeroCard(modifier) {
        HeroLabel("Your deliverable is ready", projectTitle)
        HeroThumb(file.deliverableThumbUrl(), localFile)
        Text(file.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The bar appears only while downloading, and a null progress is drawn as 0, so it shows
        // as an empty determinate bar rather than an indeterminate one.
        if (isDownloading) {
            LinearProgressIndicator(progress = { downloadProgress ?: 0f }, modifier = Modifier.fillMaxWidth(), color = orange)
        }
        // When a balance is due, the View and Save buttons are replaced entirely, so the file
        // can't be opened from this card until the caller stops asking for payment.
        if (showBalancePayment) {
            // Grouped with two decimals and prefixed with K; in an English locale, 12500.5 is
            // shown as "K12,500.50".
            Text("Balance due: K${"%,.2f".format(balanceAmount)}", color = Color.White, fontSize = 13.sp)
            Button(
                onClick = onPayBalance,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
            ) { Text("Pay balance to unlock", fontWeight = FontWeight.Bold) }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both actions are disabled during a download, so a second fetch can't be started
                // from this card while one is running.
                Button(
                    onClick = onView, enabled = !isDownloading, modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                ) { Text("View") }
                OutlinedButton(onClick = onSave, enabled = !isDownloading, modifier = Modifier.weight(1f)) {
                    Text("Save", color = Color.White)
                }
            }
        }
    }
}

/** A file the studio asks the client to approve. */
@Composable
fun PendingApprovalCard(
    file: FileItem,
    localFile: File?,
    projectTitle: String?,
    modifier: Modifier,
    onReview: () -> Unit,
    onViewDetails: () -> Unit,
) {
    // Unlike the other hero cards, this one has no download or balance state, so Review is always
    // enabled.
    HeroCard(modifier) {
        HeroLabel("Waiting for your approval", projectTitle)
        HeroThumb(file.deliverableThumbUrl(), localFile)
        Text(file.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = onReview, modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
            ) { Text("Review") }
            TextButton(onClick = onViewDetails, modifier = Modifier.weight(1f)) { Text("All files", color = Color.White) }
        }
    }
}

/** Work the studio submitted on a task for the client's review. */
@Composable
fun SubmittedReviewCard(
    task: ProjectTask,
    downloadedFile: File?,
    streamUrl: String?,
    projectTitle: String?,
    taskCount: Int,
    modifier: Modifier,
    isDownloading: Boolean,
    downloadProgress: Float?,
    downloadBytes: Pair<Long, Long>?,
    showBalancePayment: Boolean,
    onOpen: () -> Unit,
    onReview: () -> Unit,
    onViewDetails: () -> Unit,
) {
    HeroCard(modifier) {
        // With more than one submission the count is shown, e.g. taskCount 3 gives "3 submissions
        // to review"; 0 or 1 gives the singular heading.
        HeroLabel(if (taskCount > 1) "$taskCount submissions to review" else "Submitted for your review", projectTitle)
        // A downloaded file is used as the thumbnail only when isSafeThumb accepts its extension;
        // any other download, such as a video, falls back to the task's stored thumbnail URL.
        HeroThumb(task.attachedFileThumbnailUrl, downloadedFile?.takeIf { isSafeThumb(it) })
        Text(task.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (task.attachedFileName.isNotBlank()) Text(task.attachedFileName, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        if (isDownloading) {
            LinearProgressIndicator(progress = { downloadProgress ?: 0f }, modifier = Modifier.fillMaxWidth(), color = orange)
            // Bytes are shown in whole KB by integer division, e.g. (1536000, 5120000) reads "1500
            // / 5000 KB". The line is left out when the caller passes null.
            downloadBytes?.let { (done, total) ->
                Text("${done / 1024} / ${total / 1024} KB", color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = onOpen, enabled = !isDownloading, modifier = Modifier.weight(1f)) {
                // A non-null stream URL only changes the label to Play; the click goes to onOpen
                // in both cases.
                Text(if (streamUrl != null) "Play" else "Open", color = Color.White)
            }
            // Review stays enabled during a download, unlike Open beside it.
            Button(
                onClick = onReview, modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
            ) { Text("Review") }
        }
        // Here a due balance is only a note; unlike DeliverableReadyCard, it blocks neither
        // opening nor reviewing.
        if (showBalancePayment) Text("A balance is still due on your account.", color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
        TextButton(onClick = onViewDetails) { Text("All tasks", color = orange) }
    }
}

/**
 * Matches on the extension alone, case-insensitively: "Photo.JPG" passes, while a name with no dot
 * has the extension "" and fails.
 */
private fun isSafeThumb(f: File) = f.extension.lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")

/**
 * The project's progress: tasks done, the delivery date, finished deliverables and, when the
 * project has a published post, its statistics. The studio may change the due date and the post.
 */
@Composable
fun WorkflowProgressCard(
    tasks: List<ProjectTask>,
    activeCount: Int,
    avgProgress: Int,
    projectTitle: String?,
    deliveryDate: Timestamp?,
    modifier: Modifier,
    onTasks: () -> Unit,
    onEditDueDate: (() -> Unit)?,
    deliverables: List<FileItem>,
    onDeliverables: () -> Unit,
    project: Project?,
    isAdmin: Boolean,
    statsLoading: Boolean,
    statsError: String?,
    onPollStats: ((String) -> Unit)?,
    onReloadStats: (() -> Unit)?,
) {
    // Only tasks whose status is DONE count toward the percentage and the "of" line.
    val done = tasks.count { it.status == TaskStatus.DONE }
    // A project's own progress wins; without a project the active projects' average is shown.
    val progress = (if (tasks.isNotEmpty()) done * 100 / tasks.size else project?.progress ?: avgProgress).coerceIn(0, 100)
    HeroCard(modifier) {
        // More than one active project switches the heading to a count, e.g. "4 active projects".
        HeroLabel(if (activeCount > 1) "$activeCount active projects" else "Project progress", projectTitle)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$progress%", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            Text("$done of ${tasks.size} tasks done", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
        }
        // The indicator takes a 0..1 fraction, so the clamped percentage is divided by 100f; 42
        // becomes 0.42.
        LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth(), color = orange)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The month is abbreviated, with a two-digit day and a four-digit year, formatted in
            // the device's default locale; a null delivery date shows the to-be-confirmed text
            // instead.
            Text(
                deliveryDate?.let { "Delivery: " + SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(it.toDate()) }
                    ?: "Delivery date to be confirmed",
                color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, modifier = Modifier.weight(1f),
            )
            // Passing null for onEditDueDate hides the edit icon entirely.
            if (onEditDueDate != null) {
                IconButton(onClick = onEditDueDate, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.Edit, contentDescription = "Edit due date", tint = orange, modifier = Modifier.size(16.dp))
                }
            }
        }
        if (deliverables.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // At most the first three deliverables are previewed, and entries whose URL comes
                // back blank are dropped. Fewer than three images may show while the button still
                // counts every deliverable.
                deliverables.take(3).map(WorkflowProgressCardThumbUrl).filter { it.isNotBlank() }.forEach { url ->
                    AsyncImage(url, null, contentScale = ContentScale.Crop, modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)))
                }
                TextButton(onClick = onDeliverables) { Text("${deliverables.size} deliverable(s)", color = orange) }
            }
        }
        // Statistics show when a post link is stored, or for an admin even without one, so the
        // link field is reachable before any link exists.
        if (project != null && (project.statsUrl.isNotBlank() || isAdmin)) {
            ProjectStatsRow(project, isAdmin, statsLoading, statsError, onPollStats, onReloadStats)
        }
        Button(
            onClick = onTasks, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
        ) { Text("View tasks") }
    }
}

/**
 * Has two independent parts: the counts row, shown when a link is stored, and the admin's link
 * editor. statsError is shown under whichever of them is present.
 */
@Composable
private fun ProjectStatsRow(
    project: Project,
    isAdmin: Boolean,
    statsLoading: Boolean,
    statsError: String?,
    onPollStats: ((String) -> Unit)?,
    onReloadStats: (() -> Unit)?,
) {
    if (project.statsUrl.isNotBlank()) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${project.statsViews} views", color = Color.White, fontSize = 12.sp)
            Text("${project.statsLikes} likes", color = Color.White, fontSize = 12.sp)
            Text("${project.statsComments} comments", color = Color.White, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // Refresh appears only with a handler. It is disabled and shown as "…" while loading,
            // so reloads can't overlap.
            if (onReloadStats != null) {
                TextButton(onClick = onReloadStats, enabled = !statsLoading) {
                    Text(if (statsLoading) "…" else "Refresh", color = orange, fontSize = 12.sp)
                }
            }
        }
    }
    if (isAdmin && onPollStats != null) {
        // Keyed on project.id: switching projects reseeds the field with that project's stored
        // link, while for the same project the typed text survives recomposition even if statsUrl
        // changes.
        var url by remember(project.id) { mutableStateOf(project.statsUrl) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = url, onValueChange = { url = it }, singleLine = true,
                label = { Text("Post link for statistics") }, modifier = Modifier.weight(1f),
            )
            // Track passes the field's text exactly as typed, untrimmed; it is disabled for blank
            // input and while loading.
            TextButton(onClick = { onPollStats(url) }, enabled = url.isNotBlank() && !statsLoading) { Text("Track", color = orange) }
        }
    }
    // Any error is shown in small light-red text under the rows above.
    statsError?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 11.sp) }
}

/** A full-width workspace folder with its newest thumbnails. */
@Composable
fun WorkspaceWideCard(
    title: String,
    description: String,
    fileCount: Int,
    thumbnails: List<String>,
    onClick: () -> Unit,
    modifier: Modifier,
    folderColor: Color,
    newCount: Int,
    newBadgeLabel: String?,
    isLocked: Boolean,
    onLongClick: () -> Unit,
) {
    // Tap and long press are handled by the shared frame; the content is a single row of icon,
    // text column and thumbnails.
    FolderCardFrame(modifier, onClick, onLongClick) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            FolderIcon(folderColor, isLocked)
            Column(Modifier.weight(1f)) {
                FolderTitle(title, newCount, newBadgeLabel)
                Text(description, color = inkDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("$fileCount file(s)", color = inkMute, fontSize = 11.sp)
            }
            // A locked folder hides its thumbnails and keeps only the lock icon. An unlocked
            // folder gets the 96dp fan even when the list is empty.
            if (!isLocked) ThumbFan(thumbnails, Modifier.width(96.dp))
        }
    }
}

/**
 * A half-width workspace folder. [compact] leaves the thumbnails out; [hasActiveTasks] marks
 * work waiting for the client's review in this folder.
 */
@Composable
fun WorkspaceSquareCard(
    title: String,
    description: String,
    fileCount: Int,
    thumbnails: List<String>,
    onClick: () -> Unit,
    modifier: Modifier,
    folderColor: Color,
    newCount: Int,
    newBadgeLabel: String?,
    isLocked: Boolean = false,
    compact: Boolean = false,
    hasActiveTasks: Boolean = false,
    onLongClick: () -> Unit,
) {
    FolderCardFrame(modifier, onClick, onLongClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FolderIcon(folderColor, isLocked)
            Spacer(Modifier.weight(1f))
            // A small orange dot at the far end of the icon row marks the folder's waiting tasks.
            if (hasActiveTasks) {
                Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(orange))
            }
        }
        Spacer(Modifier.height(10.dp))
        FolderTitle(title, newCount, newBadgeLabel)
        Text(description, color = inkDim, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("$fileCount file(s)", color = inkMute, fontSize = 11.sp)
        // Thumbnails need all three conditions: not compact, not locked, and at least one URL. The
        // square card adds no empty space when any of them fails.
        if (!compact && !isLocked && thumbnails.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            ThumbFan(thumbnails, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Clipping comes before combinedClickable, so the press ripple stays inside the rounded corners;
 * tap and long press go to the two callbacks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FolderCardFrame(modifier: Modifier, onClick: () -> Unit, onLongClick: () -> Unit, content: @Composable () -> Unit) {
    Surface(
        modifier = modifier.clip(RoundedCornerShape(18.dp)).combinedClickable(onClick = onClick, onLongClick = onLongClick),
        shape = RoundedCornerShape(18.dp),
        color = surface,
        shadowElevation = 2.dp,
    ) {
        Column(Modifier.padding(14.dp)) { content() }
    }
}

/**
 * The tile is the folder colour at 18% opacity behind a full-strength glyph; a locked folder swaps
 * the folder glyph for a lock.
 */
@Composable
private fun FolderIcon(color: Color, isLocked: Boolean) {
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(if (isLocked) Icons.Default.Lock else Icons.Default.Folder, contentDescription = null, tint = color)
    }
}

@Composable
private fun FolderTitle(title: String, newCount: Int, newBadgeLabel: String?) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The badge shows only for a positive count. A supplied newBadgeLabel replaces the default
        // text; newCount 4 with a null label reads "4 NEW".
        if (newCount > 0) {
            Surface(color = orange, shape = RoundedCornerShape(10.dp)) {
                Text(
                    newBadgeLabel ?: "$newCount NEW", color = Color.Black, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
    }
}

/**
 * Up to three images share the width equally through weight(1f), so two URLs give each half the
 * width. The grey background shows until an image loads, or if it fails.
 */
@Composable
private fun ThumbFan(thumbnails: List<String>, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        thumbnails.take(3).forEach { url ->
            AsyncImage(
                model = url, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFEEEEEE)),
            )
        }
    }
}
