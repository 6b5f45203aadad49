/*
 * AdminViewModel backs the admin screens by turning the repository's Firestore observations into
 * StateFlows that start at once and hold an empty or default value until the first emission.
 * Writes go through launchOp, so a failure only sets the message in opError, and the screens read
 * that message from there. Drive uploads first resolve a folder under the configured root: one
 * folder per client, or a nested project folder whose id is stored on the project. They report
 * progress through the shared state of UploadForegroundService, then write task or file records.
 * Several actions read the current value of a flow such as projects, files or adminSettings, so
 * they see only what has arrived so far.
 */
package com.beldavia.fliport.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.data.DriveUploadResult
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.data.formatFileSize
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.Advert
import com.beldavia.fliport.model.AppNotification
import com.beldavia.fliport.model.AppUpdateInfo
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.DeviceInstall
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Manager
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.util.FirebaseConfigStore
import com.beldavia.fliport.util.UploadForegroundService
import com.google.firebase.Timestamp
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes the repositories as constructor arguments, so another factory can supply its own; the
 * secondary constructor builds the defaults from the Application.
 */
class AdminViewModel(
    val firebase: FirebaseRepository,
    val prefs: PreferencesRepository,
    val drive: GoogleDriveRepository,
    application: Application
) : AndroidViewModel(application) {

    // The constructor the default ViewModel factory calls.
    constructor(application: Application) : this(
        FirebaseRepository(), PreferencesRepository(application), GoogleDriveRepository(application), application
    )

    /**
     * Returns the Application rather than an Activity, so holding it in the view model does not
     * pin a screen.
     */
    val ctx: Context get() = getApplication()

    /**
     * Holds the message of the last failed operation, or null. Being internal, it can also be set
     * by the job and action classes in this module that receive the view model.
     */
    internal val _opError = MutableStateFlow<String?>(null)
    val opError: StateFlow<String?> = _opError.asStateFlow()

    /**
     * With SharingStarted.Eagerly, collection starts when the view model is built and lasts until
     * viewModelScope is cancelled. An empty list can therefore mean "not loaded yet" as well as
     * "none".
     */
    val services: StateFlow<List<Service>> =
        firebase.observeServices().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Each emission is re-sorted with ClientsComparator before it is stored.
     */
    val clients: StateFlow<List<AppUser>> = firebase.observeClients()
        .map { it.sortedWith(ClientsComparator()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The raw project stream is passed through ProjectsWithoutActivationInvoiceFlow before it
     * becomes a StateFlow.
     */
    val projects: StateFlow<List<Project>> = ProjectsWithoutActivationInvoiceFlow(firebase.observeProjects())
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Re-sorted on every emission with FileItemUploadedAtComparator.
     */
    val files: StateFlow<List<FileItem>> = firebase.observeAllFiles()
        .map { it.sortedWith(FileItemUploadedAtComparator()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Re-sorted on every emission with ManagerCreatedAtComparator.
     */
    val managers: StateFlow<List<Manager>> = firebase.observeManagers()
        .map { it.sortedWith(ManagerCreatedAtComparator()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Re-sorted on every emission with DeviceInstallLastSeenComparator.
     */
    val deviceInstalls: StateFlow<List<DeviceInstall>> = firebase.observeDeviceInstalls()
        .map { it.sortedWith(DeviceInstallLastSeenComparator()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * combine emits only after all three sources have emitted once. Until then the value is a
     * default AdminSettings(), so driveRootFolderId may read blank early on.
     */
    val adminSettings: StateFlow<AdminSettings> =
        combine(prefs.driveSettings, prefs.secretSettings, firebase.adminSettingsFlow(), ::combineAdminSettings)
            .stateIn(viewModelScope, SharingStarted.Eagerly, AdminSettings())

    // Every quote and invoice: a role other than the client's reads them all.
    val quotes: StateFlow<List<Quote>> = firebase.observeQuotes(AppUser(id = FirebaseRepository.ADMIN_ID), emptyList())
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Passed through unsorted, in the order the repository emits.
     */
    val adverts: StateFlow<List<Advert>> =
        firebase.observeAdverts().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Every admin upload reports through the upload service.
    val uploadState: StateFlow<UploadState> = UploadForegroundService.state

    /**
     * Moves Idle → Syncing → Done or Error, and is reset to Idle by clearDriveSyncStatus.
     */
    private val _driveSyncStatus = MutableStateFlow<DriveSyncStatus>(DriveSyncStatus.Idle)
    val driveSyncStatus: StateFlow<DriveSyncStatus> = _driveSyncStatus.asStateFlow()

    // The project the admin opened before viewing the portal as its client.
    private val _adminViewProject = MutableStateFlow<Project?>(null)
    val adminViewProject: StateFlow<Project?> = _adminViewProject.asStateFlow()

    /**
     * Locale.US fixes the comma grouping and dot decimal whatever the device locale is, e.g.
     * 1234.5 gives "K1,234.50".
     */
    fun formatCurrency(amount: Double): String = "K" + String.format(Locale.US, "%,.2f", amount)

    /** True when Drive's credentials are set, so uploads can run. */
    suspend fun ensureDriveReady(): Boolean = withContext(Dispatchers.IO) { drive.isReady }

    /**
     * The project's Drive folder: the one stored on the project, else "<root>/<client>/<project
     * title>", which is made and stored. Without a project id the client's folder is used.
     */
    suspend fun getProjectFolderId(projectId: String, clientName: String, driveRootFolderId: String): String {
        // A folder id stored on the project wins; a blank stored id counts as none and falls
        // through to the Drive lookup.
        if (projectId.isNotBlank()) firebase.getProjectDriveFolderId(projectId)?.takeIf { it.isNotBlank() }?.let { return it }
        // Failures from Drive are rethrown by getOrThrow, so callers must catch them.
        val clientFolder = drive.getOrCreateClientFolder(clientName.ifBlank { "Unknown Client" }, driveRootFolderId).getOrThrow()
        if (projectId.isBlank()) return clientFolder
        // The title comes from the loaded projects. If the project has not arrived yet, or its
        // title is blank, the project id itself becomes the folder name.
        val title = projects.value.firstOrNull { it.id == projectId }?.title?.ifBlank { null } ?: projectId
        val folderId = drive.getOrCreateClientFolder(title, clientFolder).getOrThrow()
        // Storing the id makes the next call return early at the first step without touching
        // Drive.
        firebase.updateProjectDriveFolderId(projectId, folderId)
        return folderId
    }

    /**
     * A JPEG preview, at most 400 px on its longer side, of a picked image or of a video's first
     * frame; null for other files or when the file can't be decoded.
     */
    fun generateThumbnail(uri: Uri, fileName: String): File? = runCatching {
        // Example: "Clip.MOV" gives "mov"; a name with no dot gives "" and takes the else branch,
        // yielding null.
        val ext = fileName.substringAfterLast(".", "").lowercase(Locale.ROOT)
        val frame = when (ext) {
            in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic") ->
                ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            in setOf("mp4", "mov", "m4v", "mkv", "webm", "3gp", "avi") -> MediaMetadataRetriever().run {
                // release() runs in finally, so the retriever is freed even when setDataSource or
                // the frame grab throws.
                try { setDataSource(ctx, uri); getFrameAtTime(0) } finally { release() }
            }
            else -> null
        } ?: return null
        // Example: a 1600×1200 frame gives scale 0.25 and a 400×300 thumbnail. A 300×200 image
        // gives a scale above 1 and is kept as is, so nothing is enlarged.
        val scale = 400f / maxOf(frame.width, frame.height)
        val thumb = if (scale < 1f) {
            // coerceAtLeast(1) keeps very thin frames valid: 4000×5 scales to 400×0.5, which
            // truncates to 0 and becomes 1.
            Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt().coerceAtLeast(1), (frame.height * scale).toInt().coerceAtLeast(1), true)
        } else frame
        // The timestamp in the cache name keeps repeated previews of the same file from
        // overwriting each other; JPEG quality is 80. Any exception in the block is turned into
        // null by getOrNull.
        File(ctx.cacheDir, "thumb_${fileName.substringBeforeLast(".")}_${System.currentTimeMillis()}.jpg").apply {
            outputStream().use { thumb.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
    }.getOrNull()

    /** Uploads a picked file into the client's Drive folder and returns its view link, or null on failure. */
    suspend fun uploadFileToDrive(uri: Uri, fileName: String, clientName: String): String? = runCatching {
        // Reads the first stored settings from prefs; a blank root id is replaced by a fixed
        // fallback id.
        val rootId = prefs.adminSettings.first().driveRootFolderId.ifBlank { "YOUR_DRIVE_ROOT_FOLDER_ID" }
        // check throws an IllegalStateException whose message ends up in opError through
        // onFailure.
        check(ensureDriveReady()) { "Drive not configured" }
        val folderId = drive.getOrCreateClientFolder(clientName, rootId).getOrThrow()
        drive.uploadFile(uri, fileName, ctx.contentResolver.getType(uri) ?: "*/*", folderId) { p, t ->
            UploadForegroundService.setState(UploadState.Uploading(fileName, p, t))
        }.getOrThrow().webViewLink
    }.onFailure { _opError.value = it.message }.getOrNull()

    /**
     * Resets the shared upload state held by UploadForegroundService.
     */
    fun clearUploadState() = UploadForegroundService.resetState()

    /**
     * Resets the shared upload state held by UploadForegroundService.
     */
    fun cancelUpload() = UploadForegroundService.resetState()

    fun createProjectTask(project: Project, title: String, description: String, fileUri: Uri?, fileName: String) {
        // The job object is built and invoked at once inside viewModelScope, receiving this view
        // model.
        viewModelScope.launch { CreateProjectTaskJob(title, fileUri, fileName, this@AdminViewModel, project, description)() }
    }

    fun uploadClientFile(
        uri: Uri,
        fileName: String,
        mimeType: String,
        clientId: String,
        clientName: String,
        folderOverride: String,
        projectId: String,
        uploaderName: String
    ) {
        // The action object starts its own work in viewModelScope through run.
        UploadClientFileAction(fileName, this, folderOverride, clientName, projectId, uri, mimeType, uploaderName, clientId)
            .run(viewModelScope)
    }

    fun uploadFile(
        uri: Uri,
        fileName: String,
        mimeType: String,
        projectId: String,
        projectTitle: String,
        clientId: String,
        clientName: String,
        requiresApproval: Boolean,
        taskTitle: String,
        isDeliverable: Boolean = false,
        deliverableTaskId: String = "",
        deliverableTaskTitle: String = ""
    ) {
        viewModelScope.launch {
            // Forwards every argument to enqueueFileUpload inside viewModelScope.
            enqueueFileUpload(
                fileName, this@AdminViewModel, projectId, clientName, uri, mimeType, projectTitle, clientId,
                requiresApproval, taskTitle, isDeliverable, deliverableTaskId, deliverableTaskTitle
            )
        }
    }

    /** Records a payment of [amountPaid] on [quote], after [totalAlreadyPaid] paid before. */
    fun markQuotePaid(quote: Quote, amountPaid: Double, totalAlreadyPaid: Double = 0.0) {
        // Runs recordQuotePayment outside launchOp, so failures are not routed to opError here.
        viewModelScope.launch { recordQuotePayment(quote, totalAlreadyPaid, amountPaid) }
    }

    /**
     * A failure is reported only through opError; the caller gets no result.
     */
    fun deleteQuote(quoteId: String) = launchOp { firebase.deleteQuote(quoteId) }

    fun updateQuoteStatus(quoteId: String, status: QuoteStatus) = launchOp { firebase.updateQuoteStatus(quoteId, status) }

    fun createQuote(quote: Quote) = launchOp { firebase.createQuote(quote) }

    fun updateQuote(quote: Quote) = launchOp { firebase.updateQuote(quote) }

    fun deleteService(serviceId: String) = launchOp { firebase.deleteService(serviceId) }

    fun saveAdvert(advert: Advert) = launchOp { firebase.saveAdvert(advert) }

    fun deleteAdvert(advertId: String) = launchOp { firebase.deleteAdvert(advertId) }

    /** Saves the settings: the Drive and secret fields on this device, and all of them in Firestore. */
    fun saveAdminSettings(settings: AdminSettings) = launchOp {
        // The steps run in order inside one block. If a device save throws, the later writes,
        // including the Firestore one, are skipped.
        prefs.saveDriveSettings(settings)
        prefs.saveSecretSettings(settings)
        firebase.saveAdminSettings(settings)
    }

    /** Uploads the login screen's background image and hands back its link, or an error. */
    fun uploadLoginBgImage(uri: Uri, onDone: (String, String?) -> Unit) =
        uploadSettingsImage(uri, "login_bg", ::uploadLoginBgImageFailure, ::uploadLoginBgImageResult, onDone)

    /** Uploads the admin's signature image and hands back its link, or an error. */
    fun uploadSignatureImage(uri: Uri, onDone: (String, String?) -> Unit) =
        uploadSettingsImage(uri, "signature", ::uploadSignatureImageFailure, ::uploadSignatureImageResult, onDone)

    // Settings images go to the "Branding" folder under the Drive root; an unreadable pick fails at once.
    private fun uploadSettingsImage(
        uri: Uri,
        name: String,
        failure: ((String, String?) -> Unit) -> Unit,
        result: (Result<String>, (String, String?) -> Unit) -> Unit,
        onDone: (String, String?) -> Unit
    ) {
        // Opening and closing a stream checks that the pick is readable before any coroutine
        // starts. A null stream makes !! throw, and failure(onDone) runs at once on the caller's
        // thread.
        if (runCatching { ctx.contentResolver.openInputStream(uri)!!.close() }.isFailure) return failure(onDone)
        viewModelScope.launch {
            result(runCatching {
                // Uses the combined adminSettings value, so before the first combine emission the
                // root falls back to a fixed id.
                val rootId = adminSettings.value.driveRootFolderId.ifBlank { "YOUR_DRIVE_ROOT_FOLDER_ID" }
                val folderId = drive.getOrCreateClientFolder("Branding", rootId).getOrThrow()
                val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
                // The uploaded name is the given name plus a millisecond timestamp, with no
                // extension. The result is a Drive thumbnail link sized to a width of 1600.
                val upload = drive.uploadFile(uri, "${name}_${System.currentTimeMillis()}", mime, folderId).getOrThrow()
                "https://drive.google.com/thumbnail?id=${upload.fileId}&sz=w1600"
            }, onDone)
        }
    }

    /** Uploads a quote's PDF into the client's Drive folder and links it to the quote. */
    fun saveQuotePdfToDrive(quoteId: String, clientName: String, file: File) = launchOp {
        // Reads the current combined settings, falling back to a fixed root id when it is blank.
        val rootId = adminSettings.value.driveRootFolderId.ifBlank { "YOUR_DRIVE_ROOT_FOLDER_ID" }
        val folderId = drive.getOrCreateClientFolder(clientName, rootId).getOrThrow()
        val result = drive.uploadLocalFile(file, "application/pdf", folderId).getOrThrow()
        // Only the Drive file id is stored on the quote, and only after the upload succeeded.
        firebase.updateQuotePdfDriveFileId(quoteId, result.fileId)
    }

    fun deleteFile(fileId: String) = launchOp { firebase.deleteFile(fileId) }

    fun markFileSeen(fileId: String) {
        // Writes only to device preferences, outside launchOp.
        viewModelScope.launch { prefs.adminMarkFileSeen(fileId) }
    }

    fun setFileDeliverable(fileId: String, isDeliverable: Boolean) = launchOp { firebase.setFileDeliverable(fileId, isDeliverable) }

    /** Answers a client's review feedback on a file, and tells the client when one is given. */
    fun updateReviewFeedbackAdminComment(fileId: String, comment: String, clientId: String = "", taskTitle: String = "") = launchOp {
        // The comment is saved first; if that write throws, no notification is sent.
        firebase.updateReviewFeedbackAdminComment(fileId, comment)
        if (clientId.isNotBlank()) {
            // Example: taskTitle "Logo" gives the title "The studio replied on Logo"; a blank
            // taskTitle leaves just "The studio replied".
            firebase.saveNotification(
                AppNotification(
                    recipientId = clientId,
                    type = "review_reply",
                    title = "The studio replied" + if (taskTitle.isNotBlank()) " on $taskTitle" else "",
                    body = comment,
                    screen = "files",
                    targetId = fileId
                )
            )
        }
    }

    fun updateTaskNeedsApproval(taskId: String, needsApproval: Boolean) = launchOp { firebase.updateTaskNeedsApproval(taskId, needsApproval) }

    fun observeProjectTasks(projectId: String): Flow<List<ProjectTask>> = firebase.observeProjectTasks(projectId)

    fun updateProjectDueDate(projectId: String, dueDate: Timestamp?) = launchOp { firebase.updateProjectDueDate(projectId, dueDate) }

    fun setAdminViewProject(project: Project?) {
        // Setting null clears the project remembered while the admin views the portal as its
        // client.
        _adminViewProject.value = project
    }

    /** Once a day, recounts every project's open and done tasks and its progress. */
    suspend fun runAdminStartupMaintenance() {
        val now = System.currentTimeMillis()
        // 24 h equals 86,400,000 ms. With no saved time, 0 is used, so the first run always
        // recalculates.
        if (now - (prefs.getLastRecalcAt() ?: 0L) < 24 * 60 * 60 * 1000L) return
        // The timestamp is saved only on success, so a failed recount is retried on the next start
        // instead of waiting a day.
        runCatching { firebase.recalculateProjectProgress() }
            .onSuccess { prefs.saveLastRecalcAt(now) }
            .onFailure { _opError.value = it.message }
    }

    /**
     * The email is lowercased before storing.
     */
    fun addManager(email: String, name: String) = launchOp { firebase.addManager(Manager(email = email.lowercase(), name = name)) }

    fun removeManager(managerId: String) = launchOp { firebase.removeManager(managerId) }

    fun saveAppUpdateInfo(versionCode: Int, versionName: String, downloadUrl: String) =
        launchOp { firebase.saveAppUpdateInfo(AppUpdateInfo(versionCode, versionName, downloadUrl)) }

    /**
     * Runs synchronously on the caller's thread and outside launchOp.
     */
    fun saveFirebaseConfig(config: FirebaseConfigStore.FirebaseConfig) = FirebaseConfigStore.save(ctx, config)

    /** Records the files added to the projects' Drive folders outside the app. */
    fun syncDriveFiles() {
        // Syncing is set before launching, so a second call made meanwhile returns here.
        if (_driveSyncStatus.value is DriveSyncStatus.Syncing) return
        _driveSyncStatus.value = DriveSyncStatus.Syncing
        viewModelScope.launch {
            // Syncs against the projects and files loaded at this moment. Success stores the
            // result in Done; failure stores its message, or "Sync failed" when there is none.
            _driveSyncStatus.value = runCatching { syncDriveFolders(firebase, drive, projects.value, files.value) }
                .fold({ DriveSyncStatus.Done(it) }, { DriveSyncStatus.Error(it.message ?: "Sync failed") })
        }
    }

    fun clearDriveSyncStatus() {
        // Returns to Idle, which lets a later sync start.
        _driveSyncStatus.value = DriveSyncStatus.Idle
    }

    // Runs a Firestore write; a failure goes to the operation error.
    private fun launchOp(block: suspend () -> Unit) {
        // Every failure in the block, of any type, becomes the opError message.
        viewModelScope.launch { runCatching { block() }.onFailure { _opError.value = it.message } }
    }

    private fun submitTaskFileToDrive(
        uri: Uri?,
        fileName: String,
        projectId: String,
        clientName: String,
        taskId: String,
        note: String,
        isDeliverable: Boolean,
        skipApproval: Boolean,
        onDone: () -> Unit
    ) {
        viewModelScope.launch {
            // The uploading state is shown only when there is a file; a note-only submission
            // leaves the state untouched.
            if (uri != null) UploadForegroundService.setState(UploadState.Uploading(fileName))
            // These are set inside the upload branch and read later by the approval choice and the
            // file record.
            var driveResult: DriveUploadResult? = null
            var thumbUrl = ""
            runCatching {
                if (uri != null) {
                    val settings = prefs.adminSettings.first()
                    val rootFolder = settings.driveRootFolderId.ifBlank { "YOUR_DRIVE_ROOT_FOLDER_ID" }
                    // Thrown before any folder work, so an unconfigured Drive fails the whole
                    // submission.
                    if (!ensureDriveReady()) throw IllegalStateException("Drive not configured")
                    val parentFolderId = getProjectFolderId(projectId, clientName, rootFolder)
                    val result = drive.uploadFile(uri, fileName, "*/*", parentFolderId) { p, t ->
                        UploadForegroundService.setState(UploadState.Uploading(fileName, p, t))
                    }.getOrThrow()
                    // A failed thumbnail never fails the upload; the Drive thumbnail of the file is used instead
                    thumbUrl = runCatching {
                        // Fallback chain: no local preview means the uploaded file's own Drive
                        // thumbnail is used. A failed preview upload does the same, as does any
                        // exception, through getOrDefault.
                        val thumbFile = generateThumbnail(uri, fileName)
                        if (thumbFile == null) {
                            "https://drive.google.com/thumbnail?id=${result.fileId}&sz=w400"
                        } else {
                            val thumbResult = drive.uploadLocalFile(thumbFile, "image/jpeg", parentFolderId)
                            val thumbId = thumbResult.getOrNull()?.fileId ?: result.fileId
                            "https://drive.google.com/thumbnail?id=${thumbId}&sz=w400"
                        }
                    }.getOrDefault("https://drive.google.com/thumbnail?id=${result.fileId}&sz=w400")
                    // The task is linked to the file only after a successful upload.
                    firebase.updateTaskFile(taskId, fileName, result.webViewLink, thumbUrl)
                    driveResult = result
                    UploadForegroundService.setState(UploadState.Success(fileName))
                }
                // A blank note is not written.
                if (note.isNotBlank()) firebase.updateTaskNote(taskId, note)
                // Marking a deliverable clears the flag on the other tasks of the same client and
                // project. If the task record cannot be read, the others are left unchanged.
                if (isDeliverable) {
                    firebase.updateTaskIsDeliverable(taskId, true)
                    val task = firebase.getTask(taskId)
                    if (task != null) firebase.clearOtherDeliverables(task.clientId, task.projectId, taskId)
                }
                when {
                    // Skipping approval needs a real upload. With skipApproval but no file, the
                    // later branches decide instead.
                    skipApproval && driveResult != null -> {
                        val uploaded = driveResult!!
                        val task = firebase.getTask(taskId)
                        // Only extensions of 1 to 5 characters are kept. "a.tar.gz" gives "gz",
                        // "notes.backup123" gives "", and a name with no dot gives "".
                        val ext = fileName.substringAfterLast(".", "").lowercase(Locale.ROOT).takeIf { it.length in 1..5 }.orEmpty()
                        firebase.saveFileRecord(FileItem(
                            name     = fileName,
                            ext      = ext,
                            sizeMb   = formatFileSize(uploaded.sizeBytes),
                            projectId = task?.projectId ?: projectId,
                            projectTitle = task?.projectTitle.orEmpty(),
                            uploadedBy = "admin",
                            uploadedByName = "Studio",
                            clientId = task?.clientId.orEmpty(),
                            driveFileId = uploaded.fileId,
                            driveViewLink = uploaded.webViewLink,
                            thumbnailUrl = thumbUrl,
                            approvalStatus = FileApprovalStatus.APPROVED,
                            taskTitle = task?.title.orEmpty(),
                            isDeliverable = false,
                            uploadedAt = Timestamp.now(),
                            isArchived = false
                        ))
                        // After the approved file record is saved, the task is closed without
                        // asking the client.
                        firebase.updateTaskStatus(taskId, TaskStatus.DONE)
                    }
                    // A deliverable is closed directly; any other task is sent to the client for
                    // approval with the note.
                    isDeliverable -> firebase.updateTaskStatus(taskId, TaskStatus.DONE)
                    else -> firebase.sendTaskForClientApproval(taskId, note)
                }
            }.onFailure {
                // Resetting clears the progress shown by the upload service, even if a Success
                // state was already set before a later step failed.
                _opError.value = it.message
                UploadForegroundService.resetState()
            }
            // onDone runs after both success and failure, so callers can always end their busy
            // state.
            onDone()
        }
    }
}
