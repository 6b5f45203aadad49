package com.beldavia.fliport.ui.admin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.theme.MonoFamily
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.UploadState
import java.io.File

private val TASK_PRESETS = listOf(
    "Script Upload", "Storyboard Review", "Character Design", "Background Art",
    "Animation Draft", "Voice Over", "Sound & Music", "Final Review",
)

/**
 * Bottom sheet that adds a task to the given project, with an optional file from the device or the
 * camera; it closes itself once the submit finishes.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun AddProjectTaskSheet(
    project: Project,
    viewModel: AdminViewModel,
    onDismiss: () -> Unit,
) {
    var selectedPreset by remember { mutableStateOf<String?>(null) }
    var taskTitle by remember { mutableStateOf("") }
    var taskDesc by remember { mutableStateOf("") }
    var fileUri by remember { mutableStateOf<Uri?>(null) }
    var fileName by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf(false) }
    var showAttachSourceDialog by remember { mutableStateOf(false) }
    var cameraFileUri by remember { mutableStateOf<Uri?>(null) }
    val context = LocalContext.current
    val uploadState by viewModel.uploadState.collectAsState()
    // Both flags require a submit from this sheet, so an Uploading or Success state already held
    // by the shared view model cannot show progress or close the sheet early.
    val isUploading = submitted && uploadState is UploadState.Uploading
    val uploadDone = submitted && uploadState is UploadState.Success

    // Clears the shared upload state before closing, so the next upload starts from a reset state.
    LaunchedEffect(uploadDone) {
        if (uploadDone) { viewModel.clearUploadState(); onDismiss() }
    }
    // Submitted without an attached file: close right away
    LaunchedEffect(submitted) {
        if (submitted && fileUri == null) onDismiss()
    }

    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        fileUri = uri
        // A null uri means the picker was cancelled, which also clears any file attached earlier.
        fileName = uri?.let {
            context.contentResolver.query(it, null, null, null, null)?.use { cursor ->
                val nameIdx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                // Takes the display name from the first row of the query result.
                cursor.moveToFirst(); cursor.getString(nameIdx)
            }
        } ?: ""
    }
    // The output uri is stored in cameraFileUri before launch, because this result only reports
    // success or failure.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // On failure or cancel the previous attachment is kept.
            cameraFileUri?.let { uri ->
                fileUri = uri
                // The shown name comes from the current time, not from the temp file name.
                fileName = "photo_${System.currentTimeMillis()}.jpg"
            }
        }
    }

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
                    // The authority string must match the FileProvider authority declared for this
                    // package, or getUriForFile throws. The photo is written to a temp file in the
                    // cache directory.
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

    // Opens fully expanded instead of stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swipe and outside taps are ignored during an upload, so the sheet stays open until it
    // finishes.
    ModalBottomSheet(
        onDismissRequest = { if (!isUploading) onDismiss() },
        sheetState = sheetState,
        containerColor = Color.White,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(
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
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(TASK_PRESETS) { preset ->
                    val isSelected = selectedPreset == preset
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(99.dp))
                            .background(
                                if (isSelected) com.beldavia.fliport.ui.theme.orange
                                else com.beldavia.fliport.ui.theme.panel2
                            )
                            .border(
                                1.dp,
                                if (isSelected) com.beldavia.fliport.ui.theme.orange
                                else border,
                                RoundedCornerShape(99.dp)
                            )
                            .clickable {
                                // A preset fills the title and clears the description.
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

            // Any edit to the title drops the preset selection and also clears the description.
            FlipportTextField(taskTitle, { taskTitle = it; selectedPreset = null; taskDesc = "" }, "Task title")

            FlipportTextField(
                taskDesc, { taskDesc = it }, "Description (optional)",
                singleLine = false,
            )

            // Attachments cannot change while an upload runs.
            OutlinedButton(
                onClick = { showAttachSourceDialog = true },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !isUploading,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = if (fileUri != null) com.beldavia.fliport.ui.theme.orange else inkDim,
                ),
                border = BorderStroke(
                    1.dp,
                    if (fileUri != null) com.beldavia.fliport.ui.theme.orange
                    else com.beldavia.fliport.ui.theme.border
                )
            ) {
                if (fileUri != null) {
                    Icon(Icons.Default.Check, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    // Falls back to a generic label when no display name was found.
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
                    // Progress is a percentage from 0 to 100. For example, 45 draws a 0.45 arc,
                    // and 0 shows an indeterminate spinner until the first progress update.
                    val progress = (uploadState as? UploadState.Uploading)?.progress ?: 0
                    if (progress > 0) {
                        CircularProgressIndicator(
                            progress = { progress / 100f },
                            modifier = Modifier.size(16.dp),
                            color = com.beldavia.fliport.ui.theme.orange,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = com.beldavia.fliport.ui.theme.orange,
                            strokeWidth = 2.dp,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        (uploadState as? UploadState.Uploading)?.let {
                            if (it.progress > 0) "Uploading ${fileName}… ${it.progress}%"
                            else "Uploading ${fileName}…"
                        } ?: "Uploading…",
                        color = inkDim, fontSize = 12.sp, fontFamily = FontFamily.SansSerif,
                    )
                }
            }

            // Disabled for a blank title and during an upload, and the click handler checks the
            // same conditions.
            OrangeButton(
                if (isUploading) "Uploading…" else "Submit for Review",
                onClick = {
                    if (taskTitle.isNotBlank() && !isUploading) {
                        // The task is created before submitted is set, and setting submitted turns
                        // on the upload tracking and the closing effects.
                        viewModel.createProjectTask(
                            project, taskTitle, taskDesc, fileUri, fileName,
                        )
                        submitted = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = taskTitle.isNotBlank() && !isUploading,
            )
        }
    }
}
