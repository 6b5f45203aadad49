package com.beldavia.fliport.viewmodel

import android.net.Uri

import com.beldavia.fliport.data.formatFileSize
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.util.UploadJobResult
import com.google.firebase.Timestamp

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
    // A failed Drive upload throws here, before any thumbnail or record exists.
    val result = drive.uploadFile(
        uri = uri,
        fileName = fileName,
        mimeType = mimeType,
        folderId = targetFolderId,
        onProgress = onProgress
    ).getOrThrow()

    // Takes the text after the last dot: "a.tar.gz" gives "gz", and a name without a dot gives "".
    val extension = fileName.substringAfterLast(".", "")

    val fallbackThumbnailLink =
        "https://drive.google.com/thumbnail?id=${result.fileId}&sz=w400"

    // Prefer an uploaded local thumbnail; otherwise use the Drive thumbnail of the file itself.
    val thumbnailLink = runCatching {

        val thumb =
            generateThumbnail(uri, fileName)

        if (thumb != null) {

            // The thumbnail JPEG goes into the same folder as the uploaded file.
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

    // Stored as already approved, so unseenPendingClientFileCount never counts it. uploadedByUid
    // is the client id even when uploaderName is given.
    val fileRecord = FileItem(
        name = fileName,
        extension = extension,
        sizeFormatted = formatFileSize(result.sizeBytes),
        projectId = projectId,
        clientId = clientId,
        uploadedBy = uploaderName ?: clientName,
        uploadedByUid = clientId,
        driveFileId = result.fileId,
        driveUrl = result.webViewLink,
        thumbnailUrl = thumbnailLink,
        uploadedAt = Timestamp.now(),
        isEditable = false,
        approvalStatus = FileApprovalStatus.APPROVED,
        folderName = folderOverride
    )

    firebase.saveFileRecord(fileRecord)

    return UploadJobResult(
        fileName = fileName
    )
}
