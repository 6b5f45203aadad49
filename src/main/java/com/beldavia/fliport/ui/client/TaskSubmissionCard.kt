/*
 * Draws the file card that TasksTab places above a task's row when the task carries a file and
 * either waits for the client or is a deliverable. TaskSubmissionCardContent holds one set of
 * arguments and forwards them unchanged on invoke. The card picks a preview image and shows the
 * title and subtitle, plus a progress bar and kilobyte count during a download. Approve and
 * Request changes appear only while the task waits for the client. Clicks go straight to the
 * callbacks, and the card holds no state of its own.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.beldavia.fliport.ui.components.isImageFile
import com.beldavia.fliport.ui.theme.orange
import androidx.compose.ui.Modifier

import com.beldavia.fliport.model.ProjectTask

import java.io.File

/**
 * cachedFile, progress and downloadBytes may be null and are forwarded to TaskSubmissionCard as
 * they are.
 */
class TaskSubmissionCardContent(
    val task: ProjectTask,
    val cachedFile: File?,
    val title: String,
    val subtitle: String,
    val index: Int,
    val modifier: Modifier,
    val downloading: Boolean,
    val progress: Float?,
    val downloadBytes: Pair<*, *>?,
    val waitingOnClient: Boolean,
    val onOpen: () -> Unit,
    val onRequestChanges: () -> Unit,
    val onApprove: () -> Unit,
    val selected: Int,
    val page: Int,
    val tab: Int
) {

    /**
     * title/subtitle, the three callbacks and the four Ints share types. Keep the order.
     */
    @Composable
    operator fun invoke(): Unit =
        TaskSubmissionCard(task, cachedFile, title, subtitle, index, modifier, downloading, progress, downloadBytes, waitingOnClient, onOpen, onRequestChanges, onApprove, selected, page, tab)
}

/**
 * A task's submitted work or deliverable in the Tasks tab: its preview ([cachedFile], the cached
 * copy, else the task's thumbnail), [title] and [subtitle]. [onOpen] opens it, showing [progress]
 * and the [downloadBytes] (done and total) while [downloading]. While it waits for the client
 * ([waitingOnClient]) the client approves it ([onApprove]) or asks for changes
 * ([onRequestChanges]).
 */
@Composable
fun TaskSubmissionCard(
    task: ProjectTask,
    cachedFile: File?,
    title: String,
    subtitle: String,
    index: Int,
    modifier: Modifier,
    downloading: Boolean,
    progress: Float?,
    downloadBytes: Pair<*, *>?,
    waitingOnClient: Boolean,
    onOpen: () -> Unit,
    onRequestChanges: () -> Unit,
    onApprove: () -> Unit,
    selected: Int,
    page: Int,
    tab: Int,
) {
    Surface(modifier.fillMaxWidth().padding(bottom = 6.dp), shape = RoundedCornerShape(18.dp), color = Color(0xFF1A1A1A)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A cached file is used only when its extension counts as an image; otherwise the
            // thumbnail URL is used if it is not blank. A cached clip.pdf therefore falls back to
            // the thumbnail, and with neither present no image is drawn.
            val preview: Any? = cachedFile?.takeIf { isImageFile(it.extension) } ?: task.attachedFileThumbnailUrl.takeIf { it.isNotBlank() }
            if (preview != null) {
                // Coil loads either model type, a local File or a URL string, cropped into a 140
                // dp band with rounded corners.
                AsyncImage(
                    model = preview, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(12.dp)),
                )
            }
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            if (subtitle.isNotBlank()) Text(subtitle, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            // The byte line appears only when the first element of downloadBytes is a Long, and a
            // missing or non-Long total reads as 0. 2,097,152 of 5,242,880 bytes shows as 2048 /
            // 5120 KB; integer division drops remainders, so 1,500 bytes shows as 1.
            if (downloading) {
                // A null progress shows an empty bar rather than an indeterminate one.
                LinearProgressIndicator(progress = { progress ?: 0f }, modifier = Modifier.fillMaxWidth(), color = orange)
                (downloadBytes?.first as? Long)?.let { done ->
                    Text("${done / 1024} / ${(downloadBytes.second as? Long ?: 0L) / 1024} KB", color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button is disabled while downloading, so no second open can start until the
                // download ends.
                OutlinedButton(onClick = onOpen, enabled = !downloading, modifier = Modifier.weight(1f)) {
                    // The label reads Open when a cached copy exists and View when the file still
                    // has to be fetched.
                    Text(if (cachedFile != null) "Open" else "View", color = Color.White)
                }
                // When present, Approve shares the row with the open button, each taking half
                // through weight(1f); without it the open button fills the row.
                if (waitingOnClient) {
                    Button(
                        onClick = onApprove, modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                    ) { Text("Approve") }
                }
            }
            if (waitingOnClient) TextButton(onClick = onRequestChanges) { Text("Request changes", color = orange) }
        }
    }
}
