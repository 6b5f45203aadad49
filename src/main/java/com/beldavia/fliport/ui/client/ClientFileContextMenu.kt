/*
 * Shows a file's action menu as a dialog, and swaps it for a delete confirmation, rename or move
 * dialog when the matching row is picked. Three remembered flags choose which dialog is composed.
 * They are checked in the order delete, rename, move, and each branch returns early, so only one
 * dialog shows at a time and the action list is the fallback. The optional callbacks decide which
 * rows exist. Every way out of a sub-dialog also calls onDismiss, so the caller can drop the whole
 * menu. Saving and file sharing run as coroutines through saveToDownloads and shareAsFile, while
 * opening and link sharing happen at once.
 */
package com.beldavia.fliport.ui.client

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.effectiveFolder
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.ui.theme.surface
import kotlinx.coroutines.launch

/**
 * Passing null for onMarkDeliverable, onRename, onDelete or onMoveToFolder hides that row. drive
 * is only handed on to the save and share helpers, which is why it may be null here.
 */
@Composable
fun ClientFileContextMenu(
    file: FileItem,
    drive: GoogleDriveRepository?,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    onMarkDeliverable: ((Boolean) -> Unit)? = null,
    onRename: ((String) -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    moveFolderOptions: List<MoveFolderOption> = emptyList(),
    onMoveToFolder: ((String) -> Unit)? = null
) {
    // The context goes to the save and share helpers and launches the link chooser activity.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Setting one of these flags from a row does not call onDismiss, so the composable stays alive
    // and the next recomposition takes the matching early-return branch below.
    var showRenameDialog by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showMoveDialog by remember { mutableStateOf(false) }

    // The stored extension has no dot, so "pdf" becomes ".pdf" and a blank extension becomes "" so
    // that nothing is appended.
    val ext = if (file.ext.isNotBlank()) ".${file.ext}" else ""
    // Only the base name is edited; the extension is re-appended on confirm
    val nameWithoutExt = if (ext.isNotBlank() && file.name.endsWith(ext, ignoreCase = true)) {
        // With the name "Report.PDF" and ext ".pdf", the case-insensitive match drops 4 characters
        // and leaves "Report". A name that lacks the extension is edited whole, and ext is still
        // appended on confirm.
        file.name.dropLast(ext.length)
    } else file.name
    // The value is keyed on file.id, so a different file resets the field. The TextRange selects
    // the whole base name, so the first keystroke replaces it.
    var renameValue by remember(file.id) { mutableStateOf(TextFieldValue(nameWithoutExt, TextRange(0, nameWithoutExt.length))) }

    // This is attached to the rename text field and used by the LaunchedEffect after the rename
    // dialog, which needs the field to exist in composition first.
    val focusRequester = remember { FocusRequester() }

    if (showDeleteConfirm) {
        // Dismissing or cancelling closes both this dialog and the menu without calling onDelete.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false; onDismiss() },
            title = {},
            text = {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = "\"${file.name}\" will be permanently deleted and cannot be recovered.",
                        fontSize = 14.sp,
                        color = ink
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onDelete?.invoke()
                    showDeleteConfirm = false
                    onDismiss()
                }) {
                    Text(
                        "Delete",
                        fontWeight = FontWeight.SemiBold,
                        color = error
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false; onDismiss() }) {
                    Text("Cancel")
                }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = surface
        )
        // Returning here keeps the action list from being drawn behind the confirmation.
        return
    }

    if (showRenameDialog) {
        AlertDialog(
            onDismissRequest = { showRenameDialog = false; onDismiss() },
            title = {},
            text = {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The suffix shows the extension beside the field but outside its value, so
                    // the user cannot edit it.
                    OutlinedTextField(
                        value = renameValue,
                        onValueChange = { renameValue = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester),
                        label = { Text("File name") },
                        suffix = if (ext.isNotBlank()) {
                            { Text(text = ext, color = inkMute) }
                        } else null,
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = orange,
                            focusedLabelColor = orange,
                            cursorColor = orange
                        ),
                        shape = RoundedCornerShape(12.dp)
                    )
                    if (ext.isNotBlank()) {
                        Text(
                            text = "Extension ($ext) is preserved automatically",
                            fontSize = 11.sp,
                            color = inkMute
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = renameValue.text.trim().isNotBlank(),
                    onClick = {
                        val newName = renameValue.text.trim()
                        if (newName.isNotBlank()) {
                            // Typing "  Draft  " with ext ".docx" trims to "Draft" and produces
                            // "Draft.docx".
                            val finalName = if (ext.isNotBlank()) "$newName$ext" else newName
                            onRename?.invoke(finalName)
                        }
                        showRenameDialog = false
                        onDismiss()
                    }
                ) { Text("Done", fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = {
                TextButton(onClick = { showRenameDialog = false; onDismiss() }) { Text("Cancel") }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = surface
        )
        // The key is Unit, so focus is requested once each time this branch enters composition,
        // not on every keystroke.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
        return
    }

    if (showMoveDialog) {
        // A row whose id equals this value is tinted, labelled "Current" and made unclickable, so
        // the file cannot be moved to the folder it already resolves to.
        val currentFolderId = effectiveFolder(file)
        AlertDialog(
            onDismissRequest = { showMoveDialog = false; onDismiss() },
            title = {},
            text = {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Rows follow the order of moveFolderOptions. An empty list never reaches
                    // here, because the menu row that opens this dialog is only added when the
                    // list is non-empty.
                    for (folder in moveFolderOptions) {
                        val isCurrent = folder.id == currentFolderId
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    if (isCurrent) folder.color.copy(alpha = 0.12f)
                                    else Color.Transparent
                                )
                                .clickable(enabled = !isCurrent) {
                                    // Choosing a row commits the move at once, which is why the
                                    // dialog has no confirm button.
                                    onMoveToFolder?.invoke(folder.id)
                                    showMoveDialog = false
                                    onDismiss()
                                }
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(folder.color.copy(alpha = 0.18f))
                                    .padding(6.dp)
                            ) {
                                Icon(
                                    Icons.Default.Folder,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = folder.color
                                )
                            }
                            Text(
                                text = folder.label,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                color = ink,
                                modifier = Modifier.weight(1f)
                            )
                            if (isCurrent) {
                                Text(
                                    "Current",
                                    fontSize = 11.sp,
                                    color = inkMute
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showMoveDialog = false; onDismiss() }) {
                    Text("Cancel")
                }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = surface
        )
        return
    }

    val isDeliverable = file.isDeliverable
    // The same label is used to build the row, tint it and match it in the click handler, so all
    // three stay in step.
    val deliverableLabel = if (isDeliverable) "Unmark Final" else "Mark as Final"

    // Rows are told apart only by label text, so each label must stay unique and match a branch of
    // the when below.
    data class MenuItem(
        val icon: ImageVector,
        val label: String,
        val tint: Color
    )

    // The first four rows are always present. Move needs both a callback and at least one folder
    // option.
    val items = buildList {
        add(MenuItem(Icons.Default.OpenInNew, "Open", Color(0xFF2563EB)))
        add(MenuItem(Icons.Default.Download, "Save to Downloads", success))
        add(MenuItem(Icons.Default.Share, "Share as File", orange))
        add(MenuItem(Icons.Default.Link, "Share as Link", orange))
        if (onMarkDeliverable != null) {
            add(MenuItem(Icons.Default.Star, deliverableLabel, Color(0xFFB8860B)))
        }
        if (onRename != null) {
            add(MenuItem(Icons.Default.DriveFileRenameOutline, "Rename", ink))
        }
        if (onMoveToFolder != null && moveFolderOptions.isNotEmpty()) {
            add(MenuItem(Icons.Default.DriveFileMove, "Move to Folder", Color(0xFF6366F1)))
        }
        if (onDelete != null) {
            add(MenuItem(Icons.Default.DeleteOutline, "Delete", error))
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = file.name,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        },
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                for (item in items) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (item.label == deliverableLabel && isDeliverable) Color(0xFFFFF3CC)
                                else Color.Transparent
                            )
                            .clickable {
                                // Neither deliverable label has a branch of its own, so both fall
                                // through to else and are matched there against deliverableLabel.
                                when (item.label) {
                                    "Open" -> {
                                        // The menu closes before onOpen runs, so whatever onOpen
                                        // shows is not stacked under this dialog.
                                        onDismiss()
                                        onOpen()
                                    }

                                    "Save to Downloads" -> {
                                        // The work runs in the scope remembered by this
                                        // composable, which closing the menu cancels, so the
                                        // menu closes once the work ends.
                                        scope.launch { saveToDownloads(context, file, drive); onDismiss() }
                                    }

                                    "Share as File" -> {
                                        // This follows the same pattern as saving: the menu closes
                                        // only after shareAsFile returns.
                                        scope.launch { shareAsFile(context, file, drive); onDismiss() }
                                    }

                                    "Share as Link" -> {
                                        // The link is sent as plain text through the system
                                        // chooser. Unlike file sharing, no download step is needed
                                        // first.
                                        onDismiss()
                                        val intent = Intent(Intent.ACTION_SEND).apply {
                                            type = "text/plain"
                                            putExtra(Intent.EXTRA_TEXT, file.driveViewLink)
                                        }
                                        context.startActivity(
                                            Intent.createChooser(
                                                intent,
                                                "Share link"
                                            )
                                        )
                                    }

                                    "Rename" -> showRenameDialog = true

                                    "Move to Folder" -> showMoveDialog = true

                                    "Delete" -> showDeleteConfirm = true

                                    else -> {
                                        // This check keeps any future label that misses every
                                        // branch from toggling the deliverable state.
                                        if (item.label == deliverableLabel) {
                                            onDismiss()
                                            // The callback gets the flipped state, so true becomes
                                            // false (Unmark Final) and false becomes true (Mark as
                                            // Final).
                                            onMarkDeliverable?.invoke(!file.isDeliverable)
                                        }
                                    }
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // The content description is null because the label text next to the icon
                        // already names the action.
                        Icon(
                            item.icon,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = item.tint
                        )
                        Text(
                            text = item.label,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            color = ink
                        )
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        containerColor = surface
    )
}
