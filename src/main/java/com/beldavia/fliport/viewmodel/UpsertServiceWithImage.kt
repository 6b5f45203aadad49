/*
 * Saves a service, first uploading its optional image to a Drive folder named "Services" and
 * storing a thumbnail link to the file. It then pushes each task template's need-approval flag to
 * Firebase, keyed by template title. The work runs in viewModelScope, and any failure is logged
 * with its message placed in _opError.
 */
package com.beldavia.fliport.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.model.Service
import java.util.UUID
import kotlinx.coroutines.launch

fun AdminViewModel.upsertServiceWithImage(service: Service, imageUri: Uri?) {
    viewModelScope.launch {
        try {
            // Only an empty id gets a random UUID, and the image file name and the saved record
            // both use it.
            val id = service.id.ifEmpty { UUID.randomUUID().toString() }
            val finalService = if (imageUri != null) {
                val rootId = adminSettings.value.driveRootFolderId
                    .ifBlank { "YOUR_DRIVE_ROOT_FOLDER_ID" }
                val servicesFolderId = drive.getOrCreateClientFolder("Services", rootId).getOrThrow()
                val mime = getApplication<Application>().contentResolver.getType(imageUri) ?: "image/jpeg"
                // The millisecond suffix keeps repeated uploads for the same service under
                // different names.
                val name = "service_${id}_${System.currentTimeMillis()}"
                val result = drive.uploadFile(imageUri, name, mime, servicesFolderId).getOrThrow()
                val imageUrl = "https://drive.google.com/thumbnail?id=${result.fileId}&sz=w600"
                service.copy(id = id, imageUrl = imageUrl)
            } else service.copy(id = id)

            firebase.upsertService(finalService)

            // Sync the need-approval flags of the service's task templates, keyed by template title.
            val approvalByTitle = finalService.taskTemplates
                .zip(finalService.taskTemplatesNeedApproval)
                .toMap()
            Log.d(
                "ApprovalSync",
                "upsertServiceWithImage: id=${finalService.id} " +
                    "taskTemplates=${finalService.taskTemplates} " +
                    "taskTemplatesNeedApproval=${finalService.taskTemplatesNeedApproval}"
            )
            // zip stops at the shorter list, and toMap keeps the last flag for a repeated title:
            // titles [A,B,A] with flags [t,f,f] give {A=f,B=f}.
            firebase.syncTaskApprovalFromService(finalService.id, approvalByTitle)
        } catch (t: Throwable) {
            Log.e("ApprovalSync", "upsertServiceWithImage failed", t)
            // The message can be null if the Throwable has none.
            _opError.value = t.message
        }
    }
}
