/*
 * Adds a client-approval step to a project, either by reusing a task whose title matches or by
 * creating a new REVIEW task, optionally with a file uploaded to Drive. invoke() takes one of
 * three paths: an existing task gets an optional upload into the client folder and is then sent
 * for approval; with no file, a bare task is created; with a file, the file goes into the project
 * folder before the task is created. Upload progress and outcome are published through
 * UploadForegroundService state. Errors caught in each path are written to model._opError.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.util.UploadForegroundService
import kotlinx.coroutines.flow.first

/**
 * Holds the inputs for one request. Title and description are trimmed where they are used, while
 * fileName is used unchanged as both the Drive file name and the attachment name.
 */
internal class CreateProjectTaskJob(
    private val title: String,
    private val fileUri: Uri?,
    private val fileName: String,
    private val model: AdminViewModel,
    private val project: Project,
    private val description: String,
) {
    suspend operator fun invoke() {
        val taskTitle = title.trim()
        // A failed lookup counts as no match, so a lookup error sends control to the task-creation
        // paths below.
        val existingTaskId = runCatching { model.firebase.findTaskByTitle(project.id, taskTitle) }.getOrNull()
        if (existingTaskId != null) {
            try {
                if (fileUri != null) {
                    UploadForegroundService.setState(UploadState.Uploading(fileName))
                    val adminSettings = model.prefs.adminSettings.first()
                    // This is a var so that a client folder found below can replace it. A blank
                    // setting falls back to the built-in folder id.
                    var targetFolderId = adminSettings.driveRootFolderId.takeIf { it.isNotBlank() } ?: "1m8t7sXbIi24tRFXBU6wO6r4kjIizCDbw"
                    // Without a configured Drive the file upload is skipped
                    if (model.ensureDriveReady()) {
                        // If the client folder cannot be resolved, the file stays in the root or
                        // settings folder. Unlike the new-task path, this path never uses the
                        // project folder.
                        if (project.clientName.isNotBlank()) {
                            model.drive.getOrCreateClientFolder(project.clientName, targetFolderId).getOrNull()?.let { targetFolderId = it }
                        }
                        val upload = model.drive.uploadFile(
                            uri = fileUri,
                            fileName = fileName,
                            mimeType = "*/*",
                            folderId = targetFolderId,
                            onProgress = { p, t -> UploadForegroundService.setState(UploadState.Uploading(fileName, p, t)) }
                        ).getOrNull()
                        // A failed upload yields null here, so the task's file fields are left
                        // unchanged. The approval request below is still sent.
                        if (upload != null) {
                            val thumbUrl = runCatching {
                                // A generated local thumbnail is uploaded to the same folder and
                                // its id is used. A null thumbnail, a failed thumbnail upload, or
                                // any exception falls back to the thumbnail link of the uploaded
                                // file itself.
                                when (val thumbLocal = model.generateThumbnail(fileUri!!, fileName)) {
                                    null -> "https://drive.google.com/thumbnail?id=${upload.fileId}&sz=w400"
                                    else -> {
                                        model.drive.uploadLocalFile(thumbLocal, "image/jpeg", targetFolderId).getOrNull()?.let { t -> "https://drive.google.com/thumbnail?id=${t.fileId}&sz=w400" } ?: "https://drive.google.com/thumbnail?id=${upload.fileId}&sz=w400"
                                    }
                                }
                            }.getOrDefault("https://drive.google.com/thumbnail?id=${upload.fileId}&sz=w400")
                            model.firebase.updateTaskFile(existingTaskId, fileName, upload.webViewLink, thumbUrl)
                        }
                    }
                }
                // This runs whether or not a file was given or uploaded, so an existing task is
                // always re-sent for approval unless an earlier step throws.
                model.firebase.sendTaskForClientApproval(existingTaskId, description.trim())
                // Success is only published when a file was given, which pairs with the Uploading
                // state set earlier.
                if (fileUri != null) {
                    UploadForegroundService.setState(UploadState.Success(fileName))
                }
            } catch (t: Throwable) {
                model._opError.value = t.message
                // This clears any upload state, including when no file was involved.
                UploadForegroundService.resetState()
            }
            // Returning here means a title that already exists never produces a second task.
            return
        }
        // With no file, no upload state is set, so the catch below only reports the error.
        if (fileUri == null) {
            try {
                // Create task in Firestore with REVIEW status
                model.firebase.createTask(
                    ProjectTask(
                        projectId = project.id,
                        projectTitle = project.title,
                        clientId = project.clientId,
                        title = taskTitle,
                        description = description.trim(),
                        status = TaskStatus.REVIEW,
                        clientApprovalRequired = true,
                        waitingOn = "client",
                        sortOrder = 999,
                        visibleToClient = true,
                    ),
                )
                // Queue notification to client; a failure here is ignored
                runCatching {
                    // The push carries no thumbnail, because nothing was uploaded.
                    model.firebase.queueTaskApprovalPush(
                        clientId = project.clientId,
                        title = "Action required",
                        message = "Please review: $taskTitle",
                    )
                }
            } catch (t: Throwable) {
                model._opError.value = t.message
            }
            return
        }
        // 1. Upload file to Drive
        UploadForegroundService.setState(UploadState.Uploading(fileName))
        // Unlike the existing-task path, every Drive step here is required, and a failure aborts
        // task creation.
        try {
            // Get Drive root folder, falling back to the default folder
            val adminSettings = model.prefs.adminSettings.first()
            val driveRootFolderId = adminSettings.driveRootFolderId.takeIf { it.isNotBlank() } ?: "1m8t7sXbIi24tRFXBU6wO6r4kjIizCDbw"
            // Ensure drive is configured
            val driveReady = model.ensureDriveReady()
            // check throws with "Drive not configured", and that message reaches _opError through
            // the catch below.
            check(driveReady) { "Drive not configured" }
            // Get or create project folder within client folder
            val projectFolderId = model.getProjectFolderId(
                projectId = project.id,
                clientName = project.clientName,
                driveRootFolderId = driveRootFolderId,
            )
            // Upload file to correct project folder
            val uploadResult = model.drive.uploadFile(
                uri = fileUri,
                fileName = fileName,
                mimeType = "*/*",
                folderId = projectFolderId,
                onProgress = { progress: Float, totalBytes: Long ->
                    UploadForegroundService.setState(
                        UploadState.Uploading(
                            fileName,
                            progress,
                            totalBytes,
                        ),
                    )
                },
            ).getOrThrow()
            // The Drive view link becomes attachedFileUrl on the new task.
            val driveUrl = uploadResult.webViewLink
            // Generate thumbnail, or fall back to the Drive thumbnail link
            val thumbnailUrl = runCatching {
                // The same fallback rule applies as for existing tasks. For example, if thumbnail
                // generation returns null, the result is the thumbnail link of the uploaded file's
                // id.
                val thumbnailFile = model.generateThumbnail(fileUri!!, fileName)
                if (thumbnailFile != null) {
                    // Upload thumbnail to Drive
                    val thumbResult = model.drive.uploadLocalFile(
                        file = thumbnailFile,
                        mimeType = "image/jpeg",
                        folderId = projectFolderId,
                    )
                    thumbResult.getOrNull()?.let { "https://drive.google.com/thumbnail?id=${it.fileId}&sz=w400" }
                        ?: "https://drive.google.com/thumbnail?id=${uploadResult.fileId}&sz=w400"
                } else {
                    // Use Drive file thumbnail
                    "https://drive.google.com/thumbnail?id=${uploadResult.fileId}&sz=w400"
                }
            }.getOrDefault("https://drive.google.com/thumbnail?id=${uploadResult.fileId}&sz=w400")
            // 2. Create task in Firestore with REVIEW status
            model.firebase.createTask(
                ProjectTask(
                    projectId = project.id,
                    projectTitle = project.title,
                    clientId = project.clientId,
                    title = taskTitle,
                    description = description.trim(),
                    status = TaskStatus.REVIEW,
                    clientApprovalRequired = true,
                    waitingOn = "client",
                    attachedFileUrl = driveUrl,
                    attachedFileName = fileName,
                    attachedFileThumbnailUrl = thumbnailUrl,
                    sortOrder = 999,
                    visibleToClient = true,
                ),
            )
            // 3. Queue notification to client via Firestore; a failure here is ignored
            runCatching {
                // A failed push is swallowed, so Success below is still published once the task
                // exists.
                model.firebase.queueTaskApprovalPush(
                    clientId = project.clientId,
                    title = "Action required",
                    message = "Please review: $taskTitle",
                    thumbnailUrl = thumbnailUrl
                )
            }
            // Reaching this line means the upload and createTask both succeeded.
            UploadForegroundService.setState(UploadState.Success(fileName))
        } catch (t: Throwable) {
            // A Drive or Firestore failure ends here, and no task is created if the upload failed.
            model._opError.value = t.message
            // Resetting clears the Uploading state set before the try, so no stale progress
            // remains.
            UploadForegroundService.resetState()
        }
    }
}
