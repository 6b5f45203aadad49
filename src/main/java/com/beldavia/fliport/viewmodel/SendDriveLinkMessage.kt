/*
 * Links a Google Drive file from a pasted URL: it extracts the file id, fetches metadata, saves an
 * approved file record, then posts a message about it to the client's admin thread. All steps
 * share one runCatching, so the first failure skips the rest, but an already saved record stays.
 * Success puts the file name in the upload state, and failure sets the shared error and calls
 * onError.
 */
package com.beldavia.fliport.viewmodel

import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.data.formatFileSize
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.google.firebase.Timestamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun ClientViewModel.sendDriveLinkMessage(
    driveUrl: String,
    user: AppUser,
    onError: (String) -> Unit,
) {
            runCatching {
                // Accepts both the /file/d/<id> and open?id=<id> forms. Anything else throws and
                // lands in onFailure.
                val fileId = Regex("""drive\.google\.com/(?:file/d/|open\?id=)([a-zA-Z0-9_-]+)""")
                    .find(driveUrl)
                    ?.groupValues
                    ?.get(1)
                    ?: error("Invalid Drive link")

                val meta = drive.getFileMetadata(fileId).getOrThrow()
                // The extension is the text after the last dot, kept only if it is 1 to 5
                // characters long. For example, "report.PDF" gives "pdf", and "data.backup2024" or
                // a name with no dot gives "".
                val ext = meta.name.substringAfterLast(".", "").lowercase()
                    .let { if (it.length in 1..5) it else "" }
                val thumb = "https://drive.google.com/thumbnail?id=$fileId&sz=w400"
                firebase.saveFileRecord(FileItem(
                    name = meta.name,
                    ext  = ext,
                    sizeMb = formatFileSize(meta.sizeBytes),
                    clientId = user.id,
                    clientName = user.name,
                    uploadedBy = user.id,
                    driveFileId = fileId,
                    driveViewLink = meta.webViewLink,
                    thumbnailUrl = thumb,
                    approvalStatus = FileApprovalStatus.APPROVED,
                    uploadedAt = Timestamp.now(),
                    isDeliverable   = false,
                ))
                firebase.sendMessage(Message(
                    threadId     = firebase.threadId(user.id, "admin"),
                    senderId = user.id,
                    senderName = user.name,
                    text = "\uD83D\uDCCE ${meta.name}",
                    fileId  = fileId,
                    fileName = meta.name,
                    thumbnailUrl = thumb,
                    timestamp = Timestamp.now(),
                ))
                // Reached only after both writes succeed.
                _uploadState.value = UploadState.Success(meta.name)
            }.onFailure { e ->
                val msg = e.message ?: "Failed to link file"
                _opError.value = msg
                // onError runs on the main dispatcher, so callers can update UI from it.
                viewModelScope.launch(Dispatchers.Main) { onError(msg) }
            }
}
