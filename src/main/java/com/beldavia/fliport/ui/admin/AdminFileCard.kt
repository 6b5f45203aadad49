/*
 * Draws one file of the admin's file grids as a card, a thumbnail over its name, client and size,
 * with an action row below. Every callback reports an intent upward, and the card itself changes
 * only its own delete-confirmation flag and reply draft. The deliverable star and the review
 * thread change only when the caller updates the FileItem it passes in again. The share icon and
 * the delete flow appear only when onView or onDelete is given. Delete always goes through a
 * confirmation dialog before onDelete runs. Download progress comes in from outside as
 * isDownloading and a nullable fraction.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.FileExtBadge
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.ui.theme.surfaceAlt

/**
 * One file of the admin's two-column file grids: thumbnail, name, client, the download, share and
 * delete actions, the deliverable star, and the reply to the client's review feedback. A tap on the
 * card opens the file ([onOpen]), or downloads it where the grid has no open action. Actions left
 * null are not shown.
 */
@Composable
fun AdminFileCard(
    file: FileItem,
    isDownloading: Boolean,
    downloadProgress: Float?,
    clientName: String = "",
    onDownload: () -> Unit,
    onSetDeliverable: (Boolean) -> Unit,
    onReviewFeedbackAdminResponse: (String) -> Unit,
    onDelete: (() -> Unit)? = null,
    onView: (() -> Unit)? = null,
    onOpen: (() -> Unit)? = null,
) {
    // Remembered per card, so opening the delete dialog on one card leaves the others closed.
    val confirmDelete = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    // The card's own tap falls back to onDownload when onOpen is null, so a card tap always does
    // something.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(surface)
            .border(1.dp, border, shape)
            .clickable(onClick = onOpen ?: onDownload)
    ) {
        // The box keeps a 16:10 area even with no thumbnail, so cards in a row line up.
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 10f).background(surfaceAlt),
            contentAlignment = Alignment.Center,
        ) {
            // The badge is drawn first; a non-blank thumbnail is drawn over it at full size and
            // cropped.
            FileExtBadge(file.ext)
            if (file.thumbnailUrl.isNotBlank()) {
                AsyncImage(
                    model = file.thumbnailUrl,
                    contentDescription = file.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Progress is null until the downloader reports, so the bar runs indeterminate till then.
        if (isDownloading) {
            // Progress is read through a lambda and expected between 0 and 1.
            if (downloadProgress == null) LinearProgressIndicator(Modifier.fillMaxWidth(), color = orange)
            else LinearProgressIndicator(progress = { downloadProgress }, modifier = Modifier.fillMaxWidth(), color = orange)
        }
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(file.name, color = ink, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining, e.g. "Acme" and "2.4 MB" give "Acme · 2.4
            // MB", while a blank client gives just "2.4 MB" and both blank show no line.
            val meta = listOf(clientName, file.sizeMb).filter { it.isNotBlank() }.joinToString(" · ")
            if (meta.isNotBlank()) Text(meta, color = inkMute, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (file.isDeliverable) StatusChip("Deliverable", ChipTone.ACCENT)
            // The reply thread appears only while the file's reviewFeedback flag is set.
            if (file.reviewFeedback) ReviewFeedbackReply(file, onReviewFeedbackAdminResponse)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The star sends the opposite of the current flag and does not flip itself.
            IconButton(onClick = { onSetDeliverable(!file.isDeliverable) }) {
                Icon(
                    if (file.isDeliverable) Icons.Default.Star else Icons.Default.StarBorder,
                    if (file.isDeliverable) "Unmark deliverable" else "Mark deliverable",
                    tint = if (file.isDeliverable) orange else inkDim,
                )
            }
            // The download button is disabled during a download, so it cannot start a second one
            // on the same card.
            IconButton(onClick = onDownload, enabled = !isDownloading) {
                Icon(Icons.Default.Download, "Download", tint = inkDim)
            }
            // The share icon calls onView, and like download it is disabled during a download.
            if (onView != null) IconButton(onClick = onView, enabled = !isDownloading) {
                Icon(Icons.Default.Share, "Share", tint = inkDim)
            }
            // The icon only raises the confirmation; onDelete runs from the dialog's confirm
            // button.
            if (onDelete != null) IconButton(onClick = { confirmDelete.value = true }) {
                Icon(Icons.Default.Delete, "Delete", tint = error)
            }
        }
    }
    // The dialog also needs onDelete to be non-null, so it can be shown only when the delete
    // action exists.
    if (confirmDelete.value && onDelete != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete file?") },
            text = { Text("\"${file.name}\" will be removed.") },
            confirmButton = {
                TextButton(onClick = { confirmDelete.value = false; onDelete() }) { Text("Delete", color = error) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } },
        )
    }
}

/** The client's review comment, the studio's last reply, and a field to send a new reply. */
@Composable
private fun ReviewFeedbackReply(file: FileItem, onReply: (String) -> Unit) {
    // The draft is keyed by file id, so when a slot is reused for another file its unsent text is
    // cleared.
    val reply = remember(file.id) { mutableStateOf("") }
    // Only the client's comment and the studio's last reply are shown, each only when non-blank.
    if (file.reviewFeedbackComment.isNotBlank()) {
        Text("Client: ${file.reviewFeedbackComment}", color = inkDim, fontSize = 11.sp)
    }
    if (file.reviewFeedbackAdminComment.isNotBlank()) {
        Text("You: ${file.reviewFeedbackAdminComment}", color = inkMute, fontSize = 11.sp)
    }
    // The reply is trimmed before sending and the field is cleared afterwards. The button is
    // enabled only for non-blank text, so a reply of only spaces cannot be sent.
    OutlinedTextField(
        value = reply.value,
        onValueChange = { reply.value = it },
        placeholder = { Text("Reply…", fontSize = 12.sp) },
        singleLine = true,
        textStyle = TextStyle(fontSize = 12.sp),
        trailingIcon = {
            IconButton(
                onClick = { onReply(reply.value.trim()); reply.value = "" },
                enabled = reply.value.isNotBlank(),
                modifier = Modifier.size(32.dp),
            ) { Icon(Icons.AutoMirrored.Filled.Send, "Send reply", tint = orange) }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
