/*
 * Starts one client-file upload in a coroutine. It shows the Uploading state on the foreground
 * service, reads the Drive root folder from admin settings and stops with an Error state if Drive
 * isn't ready. Otherwise it picks a target folder, queues an UploadClientFileTask and starts the
 * service. With the "shared_internal" override, the file goes into PROJECT FILES/<project title or
 * client name>. Without it, the file goes into a folder named after the client, or into the root
 * folder when the client name is blank. A failed folder lookup falls back to its parent folder and
 * does not stop the upload.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri
import com.beldavia.fliport.util.UploadForegroundService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Upload body of [AdminViewModel.uploadClientFile]: resolves the target Drive
 * folder, posts live state to the foreground service, enqueues the upload task
 * and starts the service.
 */
internal class UploadClientFileAction(
    private val fileName: String,
    private val model: AdminViewModel,
    private val folderOverride: String,
    private val clientName: String,
    private val projectId: String,
    private val uri: Uri,
    private val mimeType: String,
    private val uploaderName: String,
    private val clientId: String,
) {
    fun run(scope: CoroutineScope) {
        scope.launch {
                // This runs before any suspending call, so the service reports Uploading while
                // settings are read and Drive is checked.
                UploadForegroundService.setState(UploadState.Uploading(fileName))

                // Resolve target Drive folder
                val settings = model.prefs.adminSettings.first()
                // A blank configured root falls back to a fixed built-in folder ID.
                val rootId = settings.driveRootFolderId.ifBlank { "1m8t7sXbIi24tRFXBU6wO6r4kjIizCDbw" }

                // Confirm Drive is ready before queuing anything.
                if (!model.ensureDriveReady()) {
                    // Error replaces Uploading here, and the method returns before anything is
                    // queued or the service is started.
                    UploadForegroundService.setState(UploadState.Error("Google Drive not connected."))
                    return@launch
                }

                val folderId: String
                if (folderOverride == "shared_internal") {
                    val projectFilesFolderId = model.drive.getOrCreateClientFolder("PROJECT FILES", rootId).getOrNull() ?: rootId
                    val project = model.projects.value.firstOrNull { it.id == projectId }
                    // For example, a project titled "Kitchen Remodel" gives PROJECT FILES/Kitchen
                    // Remodel. If the project isn't in model.projects or its title is blank,
                    // clientName is used, and if that is blank too, "Unknown Project".
                    val folderName = project?.title?.takeIf { it.isNotBlank() } ?: clientName.ifBlank { "Unknown Project" }
                    folderId = model.drive.getOrCreateClientFolder(folderName, projectFilesFolderId).getOrNull() ?: projectFilesFolderId
                } else {
                    // The client folder is created or found under the root folder.
                    folderId = if (clientName.isNotBlank()) {
                        model.drive.getOrCreateClientFolder(clientName, rootId).getOrNull() ?: rootId
                    } else rootId
                }

                // Enqueue the upload, then start the foreground service.
                UploadForegroundService.enqueue(
                    UploadClientFileTask(
                        model,
                        uri,
                        fileName,
                        mimeType,
                        folderId,
                        this,
                        uploaderName,
                        clientName,
                        projectId,
                        clientId,
                        folderOverride,
                    )::invoke
                )
                // The service starts only after the job is queued. The task was given this
                // launched coroutine's scope as `this`.
                UploadForegroundService.start(model.ctx)
            }
    }
}
