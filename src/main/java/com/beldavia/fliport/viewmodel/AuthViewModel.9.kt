package com.beldavia.fliport.viewmodel

import android.app.Application
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.data.formatFileSize
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.google.firebase.Timestamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Onboarding file upload: resolves the Drive folders for the project and client,
// uploads each picked file, saves its record, and reports progress and the final
// outcome through the upload status flow.
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val firebase = FirebaseRepository()
    private val prefs = PreferencesRepository(application)
    private val drive = GoogleDriveRepository(application)

    // ── Onboarding file uploads ───────────────────────────────────────────────

    sealed class OnboardingUploadStatus {
        object Idle : OnboardingUploadStatus()
        data class Uploading(val current: Int, val total: Int) : OnboardingUploadStatus()
        data class Done(val count: Int) : OnboardingUploadStatus()
        data class Error(val message: String) : OnboardingUploadStatus()
    }

    private val _uploadStatus = MutableStateFlow<OnboardingUploadStatus>(OnboardingUploadStatus.Idle)

    /** Upload files to Drive + Firestore at onboarding. Does not reset status. */
    fun uploadOnboardingFiles(
        projectId: String,
        projectTitle: String,
        clientId: String,
        clientName: String,
        files: List<Pair<Uri, String>>
    ) {
        // An empty list returns without touching the status, so the previous value stays visible.
        if (files.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            _uploadStatus.value = OnboardingUploadStatus.Uploading(0, files.size)
            try {
                val settings = prefs.adminSettings.first()
                val rootFolderId = settings.driveRootFolderId
                    .ifBlank { "YOUR_DRIVE_ROOT_FOLDER_ID" }

                // Ensure project folder exists before uploading so each file has a real folder
                val folderId = if (projectId.isNotBlank()) {
                    firebase.getProjectDriveFolderId(projectId) ?: run {
                        // Keeps the title text before the separator sequence, and uses the whole
                        // title if that leaves nothing.
                        val projectName = projectTitle.substringBefore(" \u00e2\u20ac\u201d").trim().ifBlank { projectTitle }
                        // If a Drive lookup fails, files fall back to the parent folder: the
                        // client folder, or the root if that also fails.
                        val clientDriveFolder = drive.getOrCreateClientFolder(clientName, rootFolderId)
                            .getOrNull() ?: rootFolderId
                        val projectFolder = drive.getOrCreateClientFolder(projectName, clientDriveFolder)
                            .getOrNull() ?: clientDriveFolder
                        // Only a distinct project folder is stored, so a fallback to the client
                        // folder is never saved; a failed save is ignored and the folder is
                        // resolved again next time.
                        if (projectFolder != clientDriveFolder) {
                            runCatching { firebase.updateProjectDriveFolderId(projectId, projectFolder) }
                        }
                        projectFolder
                    }
                } else rootFolderId

                val cr = getApplication<Application>().contentResolver
                files.forEachIndexed { index, (uri, fileName) ->
                    _uploadStatus.value = OnboardingUploadStatus.Uploading(index + 1, files.size)
                    val mime = cr.getType(uri) ?: "application/octet-stream"
                    // A name extension is kept only if it is 1 to 5 characters: "report.pdf" gives
                    // "pdf", while "data.backup" or a name with no dot falls back to the MIME
                    // type's extension.
                    val ext = fileName.substringAfterLast(".", "")
                        .takeIf { it.isNotBlank() && it.length <= 5 }
                        ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: ""
                    // The first failed upload throws and stops the rest; records already saved for
                    // earlier files stay, and the status becomes Error.
                    val uploaded = drive.uploadFile(uri, fileName, mime, folderId).getOrThrow()
                    firebase.saveFileRecord(
                        FileItem(
                            name = fileName,
                            fileType = ext.lowercase(),
                            fileSize = formatFileSize(uploaded.sizeBytes),
                            projectId = projectId,
                            projectName = projectTitle,
                            clientId = clientId,
                            clientName = clientName,
                            uploadedBy = clientId,
                            driveFileId = uploaded.fileId,
                            driveWebViewUrl = uploaded.webViewLink,
                            driveThumbnailUrl = "https://drive.google.com/thumbnail?id=${uploaded.fileId}&sz=w400",
                            approvalStatus = FileApprovalStatus.APPROVED,
                            isAdminUpload = false,
                            createdAt = Timestamp.now()
                        )
                    )
                }
                // Reached only when every file uploaded and was saved.
                _uploadStatus.value = OnboardingUploadStatus.Done(files.size)
            } catch (e: Throwable) {
                _uploadStatus.value = OnboardingUploadStatus.Error(e.message ?: "Upload failed")
            }
        }
    }

}
