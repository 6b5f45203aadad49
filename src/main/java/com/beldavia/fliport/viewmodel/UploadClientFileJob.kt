/*
 * Uploads a file to Drive for a client, picks a thumbnail link, then saves a file record through
 * firebase. The Drive upload runs first because both the fallback thumbnail link and the record
 * need its file id. UploadClientFileTask keeps the arguments so the same job can run later through
 * invoke, which passes progress straight to the Drive upload.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri

import com.beldavia.fliport.data.formatFileSize
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.util.UploadJobResult
import com.google.firebase.Timestamp
import kotlinx.coroutines.CoroutineScope

suspend fun AdminViewModel.uploadClientFileJob(
    uri: Uri,
    fileName: String,
    mimeType: String,
    targetFolderId: String,
    clientName: String,
    clientId: String,
    projectId: String,
    folderOverride: String?,
    uploaderName: String?,
    onProgress: (Float, Long) -> Unit
): UploadJobResult {
    // A failed upload throws here, so no thumbnail is made and no record is saved.
    val result = drive.uploadFile(
        uri = uri,
        fileName = fileName,
        mimeType = mimeType,
        folderId = targetFolderId,
        onProgress = onProgress
    ).getOrThrow()

    // Text after the last dot, or empty without one: "report.pdf" gives "pdf", "README" gives "".
    val extension = fileName.substringAfterLast(".", "")

    // Built from the uploaded file's own id and used whenever no separate thumbnail can be
    // uploaded.
    val fallbackThumbnailLink =
        "https://drive.google.com/thumbnail?id=${result.fileId}&sz=w400"

    // Prefer an uploaded local thumbnail; otherwise use the Drive thumbnail of the file itself.
    val thumbnailLink = runCatching {

        // Any exception while generating or uploading the thumbnail also ends in the fallback link
        // through getOrDefault.
        val thumb =
            generateThumbnail(uri, fileName)

        if (thumb != null) {

            // The thumbnail goes into the same folder as the file, and a failed upload becomes
            // null here.
            val thumbResult =
                drive.uploadLocalFile(
                    file = thumb,
                    mimeType = "image/jpeg",
                    folderId = targetFolderId
                ).getOrNull()

            if (thumbResult != null) {

                "https://drive.google.com/thumbnail?id=${thumbResult.fileId}&sz=w400"

            } else {

                fallbackThumbnailLink
            }

        } else {

            fallbackThumbnailLink
        }

    }.getOrDefault(fallbackThumbnailLink)

    // Stored as already approved, so unseenPendingClientFileCount never counts it. uploadedBy
    // is the client id even when uploaderName is given.
    val fileRecord = FileItem(
        name = fileName,
        ext       = extension,
        sizeMb        = formatFileSize(result.sizeBytes),
        projectId = projectId,
        clientId = clientId,
        uploadedByName = uploaderName ?: clientName,
        uploadedBy    = clientId,
        driveFileId = result.fileId,
        driveViewLink = result.webViewLink,
        thumbnailUrl = thumbnailLink,
        uploadedAt = Timestamp.now(),
        isEditable = false,
        approvalStatus = FileApprovalStatus.APPROVED,
        folderOverride = folderOverride.orEmpty()
    )

    // Runs only after the Drive upload succeeded, and an exception here propagates to the caller.
    firebase.saveFileRecord(fileRecord)

    return UploadJobResult(
        fileName = fileName
    )
}

/** The queued form of [uploadClientFileJob]: its arguments, with the job as [invoke]. */
internal class UploadClientFileTask(
    private val model: AdminViewModel,
    private val uri: Uri,
    private val fileName: String,
    private val mimeType: String,
    private val folderId: String,
    private val scope: CoroutineScope,
    private val uploaderName: String,
    private val clientName: String,
    private val projectId: String,
    private val clientId: String,
    private val folderOverride: String,
) {
    /**
     * Arguments are positional in the job's order, so clientName comes before clientId and
     * folderId fills targetFolderId.
     */
    suspend fun invoke(onProgress: (Float, Long) -> Unit): UploadJobResult = model.uploadClientFileJob(
        uri, fileName, mimeType, folderId, clientName, clientId, projectId, folderOverride, uploaderName, onProgress
    )
}
