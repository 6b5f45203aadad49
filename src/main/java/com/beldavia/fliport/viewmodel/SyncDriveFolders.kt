/*
 * Walks the projects that have a Drive folder, lists each folder and saves one APPROVED file
 * record per new file, credited to the studio and to the project's client. Drive's folder MIME
 * type marks subfolders, and a thumb_ name prefix marks thumbnails. A failed listing is rethrown
 * by getOrThrow, so records already saved stay and no count is returned.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.data.formatFileSize
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Project

/**
 * Records, as studio files, the files in the projects' Drive folders that no file record points
 * at yet, and returns how many were added. Subfolders and generated thumbnails are skipped.
 */
internal suspend fun syncDriveFolders(
    firebase: FirebaseRepository,
    drive: GoogleDriveRepository,
    projects: List<Project>,
    files: List<FileItem>
): Int {
    val known = files.map { it.driveFileId }.toMutableSet()
    var added = 0
    for (project in projects.filter { it.driveFolderId.isNotBlank() }) {
        for (f in drive.listFiles(project.driveFolderId).getOrThrow()) {
            if (f.id in known || f.mimeType == "application/vnd.google-apps.folder" || f.name.startsWith("thumb_")) continue
            firebase.saveFileRecord(
                FileItem(
                    name = f.name,
                    ext = f.name.substringAfterLast(".", "").lowercase(),
                    sizeMb = formatFileSize(f.sizeBytes),
                    projectId = project.id,
                    projectTitle = project.title,
                    uploadedBy = "admin",
                    uploadedByName = "Studio",
                    clientId = project.clientId,
                    clientName = project.clientName,
                    driveFileId = f.id,
                    driveViewLink = f.webViewLink,
                    thumbnailUrl = "https://drive.google.com/thumbnail?id=${f.id}&sz=w400",
                    approvalStatus = FileApprovalStatus.APPROVED
                )
            )
            // Adding the id right after the save stops a file listed again, in this folder or
            // another project's folder, from getting a second record.
            known += f.id
            added++
        }
    }
    // Counts only saved records; skipped entries add nothing.
    return added
}
