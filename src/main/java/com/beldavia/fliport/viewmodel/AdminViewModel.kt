package com.beldavia.fliport.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.data.DriveUploadResult
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.data.formatFileSize
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.util.UploadForegroundService
import com.google.firebase.Timestamp
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AdminViewModel(
    val firebase: FirebaseRepository,
    private val prefs: AppPreferences,
    val drive: GoogleDriveRepository
) : ViewModel() {

    /**
     * Uploads an optional file to the project's Drive folder, then applies the note, deliverable
     * flag and task status. A null uri skips the upload but still runs the rest.
     */
    private fun submitTaskFileToDrive(
        uri: Uri?,
        fileName: String,
        projectId: String,
        clientName: String,
        taskId: String,
        note: String,
        isDeliverable: Boolean,
        skipApproval: Boolean,
        onDone: () -> Unit
    ) {
        viewModelScope.launch {
            if (uri != null) UploadForegroundService.setState(UploadState.Uploading(fileName))
            var driveResult: DriveUploadResult? = null
            var thumbUrl = ""
            runCatching {
                if (uri != null) {
                    val settings = prefs.adminSettings.first()
                    val rootFolder = settings.driveRootFolderId.ifBlank { "YOUR_DRIVE_ROOT_FOLDER_ID" }
                    if (!ensureDriveReady()) throw IllegalStateException("Drive not configured")
                    val parentFolderId = getProjectFolderId(projectId, clientName, rootFolder)
                    val result = drive.uploadFile(uri, fileName, "*/*", parentFolderId) { p, t ->
                        UploadForegroundService.setState(UploadState.Uploading(fileName, p, t))
                    }.getOrThrow()
                    // A failed thumbnail never fails the upload; the Drive thumbnail of the file is used instead
                    thumbUrl = runCatching {
                        val thumbFile = generateThumbnail(uri, fileName)
                        if (thumbFile == null) {
                            "https://drive.google.com/thumbnail?id=${result.fileId}&sz=w400"
                        } else {
                            val thumbResult = drive.uploadLocalFile(thumbFile, "image/jpeg", parentFolderId)
                            // A failed thumbnail upload falls back to the main file's Drive id.
                            val thumbId = thumbResult.getOrNull()?.fileId ?: result.fileId
                            "https://drive.google.com/thumbnail?id=${thumbId}&sz=w400"
                        }
                    }.getOrDefault("https://drive.google.com/thumbnail?id=${result.fileId}&sz=w400")
                    // The task gets its file link before the later steps; if one of them throws,
                    // the task keeps pointing at the uploaded file.
                    firebase.updateTaskFile(taskId, fileName, result.webViewLink, thumbUrl)
                    driveResult = result
                    UploadForegroundService.setState(UploadState.Success(fileName))
                }
                if (note.isNotBlank()) firebase.updateTaskNote(taskId, note)
                if (isDeliverable) {
                    firebase.updateTaskIsDeliverable(taskId, true)
                    val task = firebase.getTask(taskId)
                    if (task != null) firebase.clearOtherDeliverables(task.clientId, task.projectId, "")
                }
                when {
                    // skipApproval only applies when a file was actually uploaded; without a uri
                    // the flow falls through to the deliverable or client-approval branches.
                    skipApproval && driveResult != null -> {
                        // driveResult is a var captured by the lambda, so the compiler cannot
                        // smart-cast it and the non-null assertion is needed; the when branch
                        // already checked it.
                        val dr = driveResult!!
                        val task = firebase.getTask(taskId)
                        // Extensions longer than five characters or absent are stored as empty,
                        // e.g. "Photo.JPEG" gives "jpeg", "notes" gives "".
                        val ext = fileName.substringAfterLast(".", "").lowercase(Locale.ROOT).takeIf { it.length in 1..5 }.orEmpty()
                        firebase.saveFileRecord(FileItem(
                            fileName = fileName,
                            fileType = ext,
                            fileSize = formatFileSize(dr.sizeBytes),
                            projectId = task?.projectId ?: projectId,
                            projectTitle = task?.projectTitle.orEmpty(),
                            uploadedBy = "admin",
                            uploaderName = "Studio",
                            clientId = task?.clientId.orEmpty(),
                            driveFileId = dr.fileId,
                            driveFileUrl = dr.webViewLink,
                            thumbnailUrl = thumbUrl,
                            approvalStatus = FileApprovalStatus.PENDING,
                            taskTitle = task?.title.orEmpty(),
                            isDeliverable = false,
                            uploadedAt = Timestamp.now(),
                            isArchived = false
                        ))
                        firebase.updateTaskStatus(taskId, TaskStatus.DONE)
                    }
                    isDeliverable -> firebase.updateTaskStatus(taskId, TaskStatus.DONE)
                    else -> firebase.sendTaskForClientApproval(taskId, note)
                }
            }.onFailure {
                _opError.value = it.message
                UploadForegroundService.resetState()
            }
            // Runs after both success and failure, so callers can always clear their busy state.
            onDone()
        }
    }
}
