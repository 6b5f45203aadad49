/*
 * Uploads a batch of files to the project's Google Drive folder, then records them in Firebase and
 * moves the parent task to its next status. Files go up one at a time; each gets a thumbnail URL
 * and then either an approved file record or a new review task of its own. After the loop, the
 * note, deliverable flag and parent task status are written in that order. The foreground service
 * state tracks progress, and any exception ends the batch with an error message.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri
import com.beldavia.fliport.data.formatFileSize
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.util.UploadForegroundService
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.first

internal suspend fun AdminViewModel.submitMultipleTaskFilesToDrive(
    files: List<Pair<Uri, String>>,
    descriptions : List<String>,
    taskTitle : String,
    isDeliverable : Boolean,
    skipApproval : Boolean,
    note: String,
    projectId    : String,
    clientName   : String,
    taskId       : String,
    onFileProgress : (index: Int, progress: Float) -> Unit,
    onDone         : () -> Unit
) {
    // The label is set from the first file before settings are read, so the notification shows
    // right away.
    UploadForegroundService.setState(UploadState.Uploading(files[0].second))
    runCatching {
        val adminSettings  = prefs.adminSettings.first()
        // A blank root folder setting falls back to a fixed folder id.
        val rootId: String = adminSettings.driveRootFolderId.ifBlank { "1m8t7sXbIi24tRFXBU6wO6r4kjIizCDbw" }

        // Throwing here skips straight to onFailure, so nothing is uploaded or recorded.
        if (!ensureDriveReady()) error("Drive not configured")
        val folderId = getProjectFolderId(projectId, clientName, rootId)
        // The parent task may be null; each record below then uses the arguments or empty strings
        // for its project and client fields.
        val parentTask = firebase.getTask(taskId)
        // Files are handled in sequence, so a failure partway leaves earlier uploads and records
        // in place, stops later files, and skips the note and status updates.
        files.forEachIndexed { index, (uri, fileName) ->
            val footerLabel = "$fileName (${index + 1}/${files.size})"
            UploadForegroundService.setState(
                UploadState.Uploading(footerLabel),
            )
            // Progress is pinned to 0 before and to 1 after each upload, whatever values the Drive
            // callback reports in between.
            onFileProgress(index, 0f)
            val result = drive.uploadFile(
                uri            = uri,
                fileName       = fileName,
                mimeType       = "*/*",
                folderId       = folderId,
                onProgress     = { p, _ -> onFileProgress(index, p) },
            ).getOrThrow()
            onFileProgress(index, 1f)
            // Upload a locally generated thumbnail to Drive; if that is not
            // possible, fall back to Drive's own thumbnail of the uploaded file.
            val thumbnailUrl: String = runCatching {
                // A missing thumbnail, a failed upload or an exception all yield null, which
                // selects Drive's own thumbnail of the uploaded file.
                generateThumbnail(uri, fileName)?.let { t ->
                    drive.uploadLocalFile(
                        file                  = t,
                        mimeType              = "image/jpeg",
                        folderId              = folderId,
                    ).getOrNull()?.let { "https://drive.google.com/thumbnail?id=${it.fileId}&sz=w400" }
                }
            }.getOrNull() ?: "https://drive.google.com/thumbnail?id=${result.fileId}&sz=w400"
            //Fetch either the specific description for the current file
            //Or just leave empty if not present
            val description = if(index < descriptions.size) {
                // Descriptions match files by index, so extra descriptions are ignored and missing
                // ones become empty.
                descriptions[index]
            }
            else{
                ""
            }

            // For example, with taskTitle "Logo", the second file makes a task titled "Logo 2".
            val fileSuffix = " ${index+1}"
            // Skipped approval stores an approved file record with no new task; otherwise each
            // file becomes its own subtask.
            if (skipApproval) {
                firebase.saveFileRecord(
                    FileItem(
                        name         = fileName,
                        ext          = fileName.substringAfterLast(".",   "")
                            .lowercase()
                            .takeIf { it.length in 1..5 } ?: "",
                        sizeMb       = formatFileSize(result.sizeBytes),
                        projectId    = parentTask?.projectId ?: projectId,
                        projectTitle = parentTask?.projectTitle ?: "",
                        approvalStatus = FileApprovalStatus.APPROVED,
                        taskTitle = parentTask?.title ?: taskTitle,
                        uploadedBy   = "admin",
                        uploadedByName = "Studio",
                        clientId     = parentTask?.clientId ?: "",
                        driveFileId  = result.fileId,
                        driveViewLink = result.webViewLink,
                        thumbnailUrl = thumbnailUrl,
                        uploadedAt   = Timestamp.now(),
                    )
                )
            } else {
                firebase.createTask(
                    ProjectTask(
                        id           = "",
                        projectId    = parentTask?.projectId ?: projectId,
                        projectTitle = parentTask?.projectTitle ?: "",
                        clientId     = parentTask?.clientId ?: "",
                        title        = taskTitle + fileSuffix,
                        description  = description,
                        status       = if (isDeliverable) TaskStatus.DONE else TaskStatus.REVIEW,
                        clientApprovalRequired = !isDeliverable,
                        waitingOn    = if (isDeliverable) "" else "client",
                        attachedFileUrl = result.webViewLink,
                        attachedFileName = fileName,
                        attachedFileThumbnailUrl = thumbnailUrl,
                        revisionCount = 0,
                        isDeliverable = isDeliverable,
                    )
                )
            }
        }

        // Save note if any
        if (note.isNotBlank()) {
            firebase.updateTaskNote(taskId, note)
        }

        // Mark as deliverable if flag was set
        if (isDeliverable) {
            // This single-flag rule makes this task the project's only deliverable.
            firebase.updateTaskIsDeliverable(taskId, true)
            // Clear the deliverable flag on the other tasks of the same project
            parentTask?.let { parent ->
                firebase.clearOtherDeliverables(parent.clientId, parent.projectId, excludeTaskId = taskId)
            }
        }

        // Route the task:
        //   approval skipped → DONE
        //   deliverable      → DONE
        //   otherwise        → SENT FOR CLIENT APPROVAL
        if (skipApproval) {
            firebase.updateTaskStatus(taskId, TaskStatus.DONE)
        } else if (isDeliverable) {
            // Already marked as deliverable, mark done
            firebase.updateTaskStatus(taskId, TaskStatus.DONE)
        } else {
            // Normal task files: send back to client for approval
            firebase.sendTaskForClientApproval(taskId, note)
        }
        // The count covers every file, since reaching this line means none of them threw.
        UploadForegroundService.setState(
            UploadState.Success("${files.size} files"),
        )
    }.onFailure {
        // The message is shown to the UI, and the service state is reset, not set to a failure
        // state.
        _opError.value = it.message
        UploadForegroundService.resetState()
    }
    // onDone runs after both success and failure, so callers can always clear their busy state
    // here.
    onDone()
}
