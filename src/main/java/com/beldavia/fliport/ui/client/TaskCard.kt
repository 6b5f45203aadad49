package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.success

import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.viewmodel.ClientViewModel

/**
 * Holds the values TaskCard needs for one task; they are read on each invoke.
 */
class TaskCardContent(
    val task: ProjectTask,
    val index: Int,
    val count: Int,
    val onOpenFile: () -> Unit,
    val onDelete: () -> Unit,
    val onApprove: () -> Unit,
    val onAttachFile: () -> Unit,
    val onStatusChange: (Any?) -> Unit,
    val waitingOnClient: Boolean,
    val clientViewModel: ClientViewModel,
    val isAdminView: Boolean,
    val hasFile: Int,
    val uploading: Int,
    val uploadFailed: Int
) {

    /**
     * onOpenFile, onDelete, onApprove and onAttachFile share a type, and so do the three trailing
     * Ints. Keep the order.
     */
    @Composable
    operator fun invoke(): Unit =
        TaskCard(task, index, count, onOpenFile, onDelete, onApprove, onAttachFile, onStatusChange, waitingOnClient, clientViewModel, isAdminView, hasFile, uploading, uploadFailed)
}

/**
 * One task of the Tasks tab ([index] of [count]): its status, description and actions.
 * [waitingOnClient] means the task waits for the client: the client approves it ([onApprove]) or
 * asks for changes (onStatusChange("changes")), the studio takes the request back
 * (onStatusChange("undo")). The studio's view ([isAdminView]) also deletes it ([onDelete]) and sets
 * whether it needs the client's approval (onStatusChange(Boolean)). [onOpenFile] opens the attached
 * file when [hasFile] is 1, [onAttachFile] attaches one to a client task; [uploading] is 1 while
 * that upload runs, [uploadFailed] 1 when it failed.
 */
@Composable
fun TaskCard(
    task: ProjectTask,
    index: Int,
    count: Int,
    onOpenFile: () -> Unit,
    onDelete: () -> Unit,
    onApprove: () -> Unit,
    onAttachFile: () -> Unit,
    onStatusChange: (Any?) -> Unit,
    waitingOnClient: Boolean,
    clientViewModel: ClientViewModel,
    isAdminView: Boolean,
    hasFile: Int,
    uploading: Int,
    uploadFailed: Int,
) {
    val (statusLabel, tone) = when (task.status) {
        TaskStatus.DONE -> "Done" to ChipTone.SUCCESS
        TaskStatus.REVIEW -> (if (task.waitingOn == "client") "Your review" else "In review") to ChipTone.WARNING
        TaskStatus.IN_PROGRESS -> "In progress" to ChipTone.ACCENT
        TaskStatus.TODO -> "To do" to ChipTone.NEUTRAL
    }
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${index + 1}/$count", color = inkMute, fontSize = 11.sp, modifier = Modifier.padding(end = 8.dp))
            Text(task.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            StatusChip(statusLabel, tone)
        }
        if (task.description.isNotBlank()) {
            Text(task.description, color = inkDim, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
        if (task.clientComment.isNotBlank()) {
            Text("Your note: ${task.clientComment}", color = inkMute, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
        if (uploading == 1) Text("Uploading your file…", color = orange, fontSize = 12.sp)
        if (uploadFailed == 1) Text("Your file could not be sent. Try again.", color = error, fontSize = 12.sp)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (hasFile == 1) TextButton(onClick = onOpenFile) { Text("Open file") }
            if (waitingOnClient && !isAdminView) {
                TextButton(onClick = onApprove) { Text("Approve", color = success, fontWeight = FontWeight.Bold) }
                TextButton(onClick = { onStatusChange("changes") }) { Text("Request changes", color = error) }
            }
            if (!isAdminView && task.isClientContent && task.status != TaskStatus.DONE && uploading != 1) {
                TextButton(onClick = onAttachFile) { Text("Attach file") }
            }
            if (isAdminView) {
                if (waitingOnClient) TextButton(onClick = { onStatusChange("undo") }) { Text("Undo request") }
                Spacer(Modifier.weight(1f))
                Text("Approval", color = inkMute, fontSize = 11.sp)
                Switch(checked = task.clientApprovalRequired, onCheckedChange = { onStatusChange(it) })
                IconButton(onClick = onDelete) { Icon(Icons.Default.DeleteOutline, contentDescription = "Delete task", tint = error) }
            }
        }
    }
}
