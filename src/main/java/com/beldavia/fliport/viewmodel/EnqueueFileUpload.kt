/*
 * Starts a file upload for a project: marks the service state as Uploading, takes one snapshot of
 * the admin settings, checks that Drive is ready, and resolves the project's folder. It then
 * queues an UploadFileTask on UploadForegroundService and starts the service.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri
import com.beldavia.fliport.util.UploadForegroundService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal suspend fun CoroutineScope.enqueueFileUpload(
    fileName: String,
    model: AdminViewModel,
    projectId: String,
    clientName: String,
    uri: Uri,
    mimeType: String,
    projectTitle: String,
    clientId: String,
    requiresApproval: Boolean,
    taskTitle: String,
    isDeliverable: Boolean,
    deliverableTaskId: String,
    deliverableTaskTitle: String
) {
    // The Uploading state is set before any suspending step, so it is visible during the settings
    // and folder lookups; a Drive failure replaces it with Error.
    UploadForegroundService.setState(UploadState.Uploading(fileName))

    // first() reads the settings flow once, and that same snapshot is handed to the task.
    val settings = model.prefs.adminSettings.first()
    // Fall back to the default Drive root folder when none is configured.
    val rootFolderId = settings.driveRootFolderId.ifBlank {
        "YOUR_DRIVE_ROOT_FOLDER_ID"
    }

    if (!model.ensureDriveReady()) {
        UploadForegroundService.setState(
            UploadState.Error("Google Drive not connected. Check Settings → Drive Setup.")
        )
        // Returning here skips both enqueue and start, so no task is queued and the service is not
        // started.
        return
    }

    val projectFolderId = model.getProjectFolderId(projectId, clientName, rootFolderId)

    // The task's invoke is queued as a function reference and runs in this caller's scope.
    UploadForegroundService.enqueue(
        UploadFileTask(
            model = model,
            uri = uri,
            fileName = fileName,
            mimeType = mimeType,
            targetFolderId = projectFolderId,
            scope = this,
            projectId = projectId,
            projectTitle = projectTitle,
            settings = settings,
            clientId = clientId,
            requiresApproval = requiresApproval,
            taskTitle = taskTitle,
            isDeliverable = isDeliverable,
            deliverableTaskId = deliverableTaskId,
            deliverableTaskTitle = deliverableTaskTitle
        )::invoke
    )
    // The task is enqueued before the service starts, so it is already queued at startup.
    UploadForegroundService.start(model.ctx)
}
