/*
 * Shows the team's internal shared files for one project or client, lets the user upload new ones
 * into that space and, when allowed, delete them. File data comes from the `AdminViewModel` files
 * flow and is filtered here by folder and by project or client. Uploads go from the system content
 * picker through a display-name and MIME lookup to `uploadClientFile`, and their progress is read
 * back from the `uploadState` flow. The local `deleteTarget` state is shared between each row's
 * delete button and the confirmation dialog.
 */
package com.beldavia.fliport.ui.manager

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.effectiveFolder
import com.beldavia.fliport.ui.components.openUrl
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.UploadState
import kotlin.io.use

/** Folder for internal team files, not visible to the client. */
private const val SHARED_FILES_FOLDER = "shared_internal"

/**
 * Scopes the list to `projectId` when it is not blank, and otherwise to `clientId`. `canDelete`
 * only decides whether each row shows a delete button; the dialog and `deleteFile` are reached
 * only through that button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharedFilesScreen(
    projectId: String,
    clientId: String,
    clientName: String,
    uploaderName: String,
    adminViewModel: AdminViewModel,
    canDelete: Boolean,
    onBack: () -> Unit,
) {
    // Both flows are collected as state, so each new emission recomposes the screen and refilters
    // the list.
    val allFiles by adminViewModel.files.collectAsState()
    val uploadState by adminViewModel.uploadState.collectAsState()
    val context = LocalContext.current
    // A non-null value opens the confirmation dialog for that file. It goes back to null on
    // confirm, Cancel or dismissal.
    var deleteTarget by remember { mutableStateOf<FileItem?>(null) }

    // Keyed on the file list and both ids, so the filter and sort rerun only when one of them
    // changes. For example, with `projectId` "" or "  ", a file in `shared_internal` matches on
    // `clientId` alone. Sorting is newest first by `uploadedAt` seconds, and the stable sort keeps
    // files with equal seconds in filter order.
    val sharedFiles = remember(allFiles, projectId, clientId) {
        allFiles.filter {
            val folder = effectiveFolder(it)
            folder == SHARED_FILES_FOLDER &&
                (if (projectId.isNotBlank()) it.projectId == projectId else it.clientId == clientId)
        }.sortedByDescending { it.uploadedAt.seconds }
    }

    // `GetContent` hands back null when the user backs out of the picker, and then nothing is
    // uploaded.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // `use` closes the cursor. A null cursor falls back to the name "file".
            val displayName = context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // The result of `moveToFirst` is not checked. A missing display-name column (index
                // -1) also falls back to "file".
                c.moveToFirst(); if (i >= 0) c.getString(i) else "file"
            } ?: "file"
            val mime = context.contentResolver.getType(uri) ?: "*/*"
            // The folder passed here is the same constant the filter above matches on. The
            // uploaded file can therefore appear in this list once the files flow contains it with
            // a matching project or client id.
            adminViewModel.uploadClientFile(
                uri, displayName, mime, clientId, clientName,
                SHARED_FILES_FOLDER, projectId, uploaderName,
            )
        }
    }

    // The dialog captures the file as `f`, so confirming deletes that file's id even if the list
    // changes meanwhile. The target is cleared right after the call.
    deleteTarget?.let { f ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                Button(
                    onClick = { adminViewModel.deleteFile(f.id); deleteTarget = null },
                    colors = ButtonDefaults.buttonColors(containerColor = error, contentColor = Color.White),
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Cancel", color = inkMute) } },
            icon = { Icon(Icons.Outlined.DeleteOutline, null, tint = orange) },
            title = { Text("Delete file?", fontWeight = FontWeight.SemiBold, color = ink) },
            text = {
                Text(
                    text = "\"${f.name}\" will be permanently removed.",
                    color = inkDim,
                    fontSize = 13.sp,
                )
            },
            containerColor = surface,
        )
    }

    // The top bar and page share the `pageBg` colour, and the upload button floats over the list.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Shared Files",
                        fontWeight = FontWeight.Bold,
                        color = ink,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // "Back" is the content description for accessibility. The click simply
                        // calls `onBack`.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = ink)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = pageBg),
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { filePicker.launch("*/*") },
                containerColor = orange,
                contentColor = Color.Black,
            ) {
                Icon(Icons.Outlined.CloudUpload, "Upload")
            }
        },
        containerColor = pageBg,
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Fixed explanatory text shown above the progress bar and the list.
            Text(
                text = "Private space for the studio team — not visible to the client.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                color = inkMute,
                fontSize = 12.sp,
            )

            // Binding `uploadState` to `state` lets the `Uploading` branch read `fileName` and
            // `progress` through a smart cast. Every other upload state renders nothing here.
            when (val state = uploadState) {
                is UploadState.Uploading -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                ) {
                    // `SpaceBetween` pushes the file label to the start and the Cancel button to
                    // the end.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows the name of the file currently uploading, taken from the upload
                        // state.
                        Text(
                            "Uploading ${state.fileName}…",
                            color = inkDim,
                            fontSize = 12.sp,
                        )
                        // Zero content padding keeps this small Cancel button in line with the
                        // label text.
                        TextButton(
                            onClick = { adminViewModel.cancelUpload() },
                            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                        ) { Text("Cancel", color = inkDim, fontSize = 11.sp) }
                    }
                    // Progress is passed as a lambda, so it is read from the current `state` each
                    // time the bar draws.
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                        color = orange,
                        trackColor = orangeContainer,
                    )
                }
                else -> Unit
            }

            // The list fills the rest of the column under the note and any progress bar.
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // With no matching files, a single placeholder text item is emitted. `items` below
                // then adds nothing.
                if (sharedFiles.isEmpty()) {
                    // The placeholder has no key because it is the only item present when the list
                    // is empty.
                    item {
                        // The hint text is padded inside the list's own content padding.
                        Text(
                            text = "Files your project team shares only with admins appear here.",
                            color = inkMute,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                }
                // Rows are keyed by file id, so row state follows the file when the order changes.
                // Ids must be unique, because `LazyColumn` rejects duplicate keys.
                items(sharedFiles, key = { it.id }) { f ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(surface)
                            .clickable { openUrl(context, f.driveViewLink) }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon is decorative, so it has no content description.
                        Icon(
                            Icons.Outlined.InsertDriveFile,
                            contentDescription = null,
                            tint = orange,
                            modifier = Modifier.size(20.dp),
                        )
                        // A weight of 1 makes the text column take all width the icon buttons
                        // leave, so long names are cut off rather than pushing the buttons out of
                        // view.
                        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            // Long names are kept to one line and end in an ellipsis.
                            Text(
                                text = f.name,
                                fontWeight = FontWeight.SemiBold,
                                color = ink,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // For example, a file with `sizeMb` "2.4 MB" and a blank uploader
                            // shows "2.4 MB · Admin".
                            Text(
                                text = "${f.sizeMb} · ${f.uploadedByName.ifBlank { "Admin" }}",
                                color = inkMute,
                                fontSize = 11.sp,
                            )
                        }
                        // Does the same thing as tapping the row: it opens `driveViewLink` through
                        // `openUrl`.
                        IconButton(onClick = { openUrl(context, f.driveViewLink) }) {
                            // This icon has a "Download" description for screen readers, unlike
                            // the file icon.
                            Icon(
                                Icons.Outlined.Download,
                                contentDescription = "Download",
                                tint = inkMute,
                            )
                        }
                        // Without delete permission the row shows only the download action.
                        if (canDelete) {
                            // Only marks the file for deletion. The dialog above does the delete
                            // after confirmation.
                            IconButton(onClick = { deleteTarget = f }) {
                                Icon(
                                    Icons.Outlined.DeleteOutline,
                                    contentDescription = "Delete",
                                    tint = error,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
