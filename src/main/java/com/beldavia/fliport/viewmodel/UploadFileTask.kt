/*
 * Runs one admin upload as a suspend job and returns an UploadJobResult with the file name. The
 * file is uploaded to Drive with progress reported through the callback, and then a thumbnail URL
 * is built. Next, a FileItem record is saved to Firebase, and the file is linked to a deliverable
 * task when one is given. A failed Drive upload throws out of invoke before any record is written.
 * Thumbnail failures never fail the job; they fall back to Drive's own thumbnail of the uploaded
 * file.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri
import com.beldavia.fliport.data.formatFileSize
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.util.UploadJobResult
import com.google.firebase.Timestamp
import kotlinx.coroutines.CoroutineScope

/**
 * Upload job of [AdminViewModel.uploadFile]:
 * Drive upload → thumbnail generation/upload → FileItem Firestore write →
 * deliverable task linking.
 */
internal class UploadFileTask(
    private val model: AdminViewModel,
    private val uri: Uri,
    private val fileName: String,
    private val mimeType: String,
    private val targetFolderId: String,
    private val scope: CoroutineScope,
    private val projectId: String,
    private val projectTitle: String,
    private val settings: AdminSettings,
    private val clientId: String,
    private val requiresApproval: Boolean,
    private val taskTitle: String,
    private val isDeliverable: Boolean,
    private val deliverableTaskId: String,
    private val deliverableTaskTitle: String,
) {
    /**
     * onProgress is passed unchanged to the Drive upload and isn't called by the later steps.
     */
    suspend fun invoke(onProgress: (Float, Long) -> Unit): UploadJobResult {
        // getOrThrow sends an upload failure to the caller, so no record or task link is written.
        val uploaded = model.drive.uploadFile(uri, fileName, mimeType, targetFolderId, onProgress).getOrThrow()
        // For example, "report.final.pdf" gives "pdf", and "README" gives "" because the default
        // is returned when there is no dot.
        val ext = fileName.substringAfterLast(".", "")

        // This points Drive's thumbnail endpoint at the uploaded file itself, 400 pixels wide.
        val fallbackThumb = "https://drive.google.com/thumbnail?id=${uploaded.fileId}&sz=w400"
        // runCatching turns any exception from generating or uploading the thumbnail into the
        // fallback URL. A generated thumbnail is uploaded as a JPEG into the same target folder,
        // and its own Drive ID builds the URL.
        val thumbnail = runCatching {
            val localThumb = model.generateThumbnail(uri, fileName)
            if (localThumb != null) {
                model.drive.uploadLocalFile(localThumb, "image/jpeg", targetFolderId)
                    .getOrNull()?.let { thumbUpload ->
                        "https://drive.google.com/thumbnail?id=${thumbUpload.fileId}&sz=w400"
                    } ?: fallbackThumb
            } else fallbackThumb
        }.getOrDefault(fallbackThumb)

        // Approval-required uploads are saved as PENDING with requiresApproval true; others as APPROVED
        // with requiresApproval false.
        model.firebase.saveFileRecord(
            FileItem(
                name     = fileName,
                ext      = ext,
                sizeMb   = formatFileSize(uploaded.sizeBytes),
                projectId = projectId,
                projectTitle = projectTitle,
                uploadedBy = "admin",
                uploadedByName = settings.adminUsername,
                clientId = clientId,
                driveFileId = uploaded.fileId,
                driveViewLink = uploaded.webViewLink,
                thumbnailUrl = thumbnail,
                approvalStatus = if (requiresApproval) FileApprovalStatus.PENDING else FileApprovalStatus.APPROVED,
                taskTitle          = taskTitle,
                requiresApproval = requiresApproval,
                uploadedAt = Timestamp.now(),
                isDeliverable = isDeliverable,
                deliverableTaskId = deliverableTaskId,
                deliverableTaskTitle = deliverableTaskTitle,
            )
        )
        // Auto-link deliverable to the parent task if provided
        if (isDeliverable && deliverableTaskId.isNotBlank()) {
            // The task gets the same view link and thumbnail URL as the saved record.
            model.firebase.updateTaskFile(deliverableTaskId, fileName, uploaded.webViewLink, thumbnail)
            // Both task updates run only when the upload is a deliverable and has a non-blank task
            // ID.
            model.firebase.updateTaskIsDeliverable(deliverableTaskId, true)
        }
        // The result carries only the file name; the Drive ID and links are not returned.
        return UploadJobResult(fileName)
    }
}
