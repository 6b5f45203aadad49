/*
 * Uploads a client's file to Drive, then records it as a client-created task in review. Progress
 * is reported through the upload service's shared state.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri

import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.util.UploadForegroundService

suspend fun AdminViewModel.createClientTaskWithFile(
    fileName: String, fileUri: Uri,
    clientName: String, title: String, description: String, clientId: String
) {
    UploadForegroundService.setState(UploadState.Uploading(fileName))
    try {
        // A null upload result becomes an empty link, so the task is still created, just without
        // an attachment URL.
        val driveUrl = uploadFileToDrive(fileUri, fileName, clientName) ?: ""
        // Drive file id sits between "/d/" and the next "/" of the link
        val id = driveUrl.substringAfter("/d/").substringBefore("/")
        // With an empty link the extracted id is blank, so no thumbnail URL is stored.
        val thumb = if (id.isNotBlank()) "https://drive.google.com/thumbnail?id=$id&sz=w400" else ""
        firebase.createTask(ProjectTask(
            clientId = clientId, title = title.trim(), description = description.trim(),
            status = TaskStatus.REVIEW, isClientContent = true, createdByRole = "client",
            attachedFileUrl = driveUrl, attachedFileName = fileName, attachedFileThumbnailUrl = thumb, sortOrder = 999,
            visibleToClient = true
        ))
        UploadForegroundService.setState(UploadState.Success(fileName))
    } catch (e: Throwable) {
        _opError.value = e.message
        UploadForegroundService.resetState()
    }
}
