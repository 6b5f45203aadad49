/*
 * Backs the client screens from two pieces of state, the loaded user and the demo flag, so
 * loadUser (or loadClient, which reads the saved session id and calls it) must run before anything
 * but empty lists appear. Every list stream is started eagerly from one of those flows and
 * restarts for each new value through flatMapLatest or transformLatest; projects switches to the
 * fixed DemoRepository list while the flag is set. Actions launch in viewModelScope, write through
 * the Firestore and Drive repositories and put failure messages into opError. Uploads report
 * through uploadState, which merges this model's own state with the foreground service's.
 */
package com.beldavia.fliport.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.data.DemoRepository
import com.beldavia.fliport.data.DriveUploadResult
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.data.formatFileSize
import com.beldavia.fliport.model.ActivityLogEntry
import com.beldavia.fliport.model.Advert
import com.beldavia.fliport.model.AnnotationUploadDest
import com.beldavia.fliport.model.AppNotification
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.util.NotificationHelper
import com.beldavia.fliport.util.UploadForegroundService
import com.google.firebase.Timestamp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * The client portal: the signed-in client, or the client an admin views as, with their projects,
 * files, quotes, tasks and activity read live from Firestore. The demo client reads DemoRepository
 * instead.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ClientViewModel(application: Application) : AndroidViewModel(application) {

    val firebase = FirebaseRepository()
    val drive = GoogleDriveRepository(application)
    private val prefs = PreferencesRepository(application)

    /**
     * The answer searchAndStartNewProject hands back: Found carries the e-mail searched, NoneFound
     * means no quote came back, and Error holds the failure's message or "Search failed".
     */
    sealed class StartProjectResult {
        data class Found(val email: String) : StartProjectResult()
        object NoneFound : StartProjectResult()
        data class Error(val message: String) : StartProjectResult()
    }

    /** Progress of the automatic caching of review videos: [done] of [total], [currentName] now. */
    data class AutoDownloadProgress(val done: Int = 0, val total: Int = 0, val currentName: String = "")

    /**
     * Set back to null at the start of each loadUser; the streams built on filterNotNull skip that
     * null, so they keep the previous user's values until the next user arrives.
     */
    internal val _currentUser = MutableStateFlow<AppUser?>(null)
    val currentUser: StateFlow<AppUser?> = _currentUser.asStateFlow()

    // Set while the demo client is loaded: the streams then serve DemoRepository.
    internal val _demoMode = MutableStateFlow(false)

    // False from each loadUser until its user has been read, found or not.
    private val _userInitialized = MutableStateFlow(false)
    val userInitialized: StateFlow<Boolean> = _userInitialized.asStateFlow()

    /**
     * Holds the message of the last failed action; each failure overwrites it, and this class
     * never sets it back to null.
     */
    internal val _opError = MutableStateFlow<String?>(null)
    val opError: StateFlow<String?> = _opError.asStateFlow()

    internal val _uploadState = MutableStateFlow<UploadState>(UploadState.Idle)
    /**
     * The merge is done by combineUploadStates, and Eagerly keeps it running from creation, so the
     * value is current before any screen collects it.
     */
    val uploadState: StateFlow<UploadState> =
        combine(_uploadState, UploadForegroundService.state, ::combineUploadStates)
            .stateIn(viewModelScope, SharingStarted.Eagerly, UploadState.Idle)

    /**
     * flatMapLatest drops the previous Firestore listener whenever the flag or the user changes,
     * so only the current user's projects come in; with the flag set, the demo list is emitted
     * once.
     */
    val projects: StateFlow<List<Project>> = _demoMode.flatMapLatest { demo ->
        if (demo) flowOf(DemoRepository.demoProjects)
        else _currentUser.filterNotNull().flatMapLatest { user -> firebase.observeClientProjects(user.id) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * transformLatest cancels the running emitFiles and starts a new one each time the demo flag
     * changes.
     */
    val files: StateFlow<List<FileItem>> = _demoMode
        .transformLatest { emitFiles(this, it, this@ClientViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Each derived list is filtered again whenever files changes, and it starts as an empty list,
     * as every stream here does.
     */
    val pendingApprovals: StateFlow<List<FileItem>> =
        PendingApprovalFilesFlow(files).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val approvedFiles: StateFlow<List<FileItem>> =
        ApprovedFilesFlow(files).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val deliverables: StateFlow<List<FileItem>> =
        DeliverableFilesFlow(files).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val quotes: StateFlow<List<Quote>> = _demoMode
        .transformLatest { emitQuotes(this, it, this@ClientViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Keyed on the user alone, not on the demo flag, so it restarts only when a different user
     * object arrives.
     */
    val clientQuotes: StateFlow<List<Quote>> = _currentUser.filterNotNull()
        .transformLatest { emitClientQuotes(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val messages: StateFlow<List<Message>> = _demoMode
        .transformLatest { emitMessages(this, it, this@ClientViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val adverts: StateFlow<List<Advert>> = _currentUser.filterNotNull()
        .transformLatest { emitAdverts(this, it, this@ClientViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val workflowTasks: StateFlow<List<ProjectTask>> = _currentUser.filterNotNull()
        .transformLatest { emitWorkflowTasks(this, it, this@ClientViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val activityLog: StateFlow<List<ActivityLogEntry>> = _currentUser.filterNotNull()
        .transformLatest { emitActivityLog(this, it, this@ClientViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val notifications: StateFlow<List<AppNotification>> = _currentUser.filterNotNull()
        .transformLatest { emitNotifications(this, it, this@ClientViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Follows notifications and starts at 0 until the first list is counted.
     */
    val unreadNotificationCount: StateFlow<Int> =
        UnreadNotificationCountFlow(notifications).stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Unlike the other user streams this one has no filterNotNull, so a null user also reaches
     * emitUnreadChatCount, e.g. during the reset at the start of loadUser.
     */
    val unreadChatCount: StateFlow<Int> = _currentUser
        .transformLatest { emitUnreadChatCount(this, it, this@ClientViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Recomputed when the files, the user or the ids marked seen through markFileSeen change, so
     * the count drops once a seen-mark is saved.
     */
    val studioFilesCount: StateFlow<Int> =
        combine(files, _currentUser, prefs.seenFileIds, ::countStudioFiles)
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // The task the Tasks tab should scroll to; null scrolls nowhere.
    private val _scrollToTaskId = MutableStateFlow<String?>(null)
    val scrollToTaskId: StateFlow<String?> = _scrollToTaskId.asStateFlow()

    // The payment the Lenco checkout should open: its reference and amount.
    private val _pendingPayment = MutableStateFlow<Pair<String, Double>?>(null)
    /**
     * A non-null value opens the checkout; clearPendingPayment or completeLencoPayment set it back
     * to null.
     */
    val pendingPayment: StateFlow<Pair<String, Double>?> = _pendingPayment.asStateFlow()

    private val _statsLoading = MutableStateFlow(false)
    val statsLoading: StateFlow<Boolean> = _statsLoading.asStateFlow()
    private val _statsError = MutableStateFlow<String?>(null)
    val statsError: StateFlow<String?> = _statsError.asStateFlow()

    private val _filesRefreshing = MutableStateFlow(false)
    /**
     * True while syncDriveFiles runs; it also stops a second sync from starting during one.
     */
    val filesRefreshing: StateFlow<Boolean> = _filesRefreshing.asStateFlow()

    /**
     * The Firestore listener for the loaded user, kept so that the next loadUser can cancel it.
     */
    private var userJob: Job? = null

    /** Loads [uid]'s user and follows it; the demo client's id switches to the demo data. */
    fun loadUser(uid: String) {
        // Cancelled first, so a late emission for the old id cannot overwrite the user being
        // loaded.
        userJob?.cancel()
        _userInitialized.value = false
        _currentUser.value = null
        // Demo mode is decided by the id alone: the demo client's id sets the flag and returns at
        // once with the fixed user, and Firestore is never read.
        _demoMode.value = uid == DemoRepository.demoClient.id
        if (_demoMode.value) {
            _currentUser.value = DemoRepository.demoClient
            _userInitialized.value = true
            return
        }
        // On a stream error the message goes to opError and null is emitted, so userInitialized
        // still turns true and the screen stops waiting instead of hanging.
        userJob = viewModelScope.launch {
            firebase.observeUser(uid)
                .catch { _opError.value = it.message; emit(null) }
                .collect {
                    _currentUser.value = it
                    _userInitialized.value = true
                }
        }
    }

    /** Loads the client whose session is saved on this device. */
    fun loadClient() {
        // first() reads the saved id once; when no session is saved it is null and nothing is
        // loaded.
        viewModelScope.launch { prefs.loggedInUserId.first()?.let { loadUser(it) } }
    }

    fun setAdminViewAsMode(enabled: Boolean, clientId: String = "") {
        viewModelScope.launch { applyAdminViewAsMode(enabled, clientId) }
    }

    fun markFileSeen(fileId: String) {
        // Saved to preferences, whose seenFileIds set feeds studioFilesCount.
        viewModelScope.launch { prefs.markFileSeen(fileId) }
    }

    fun markTaskSeen(taskId: String) {
        viewModelScope.launch { prefs.markTaskSeen(taskId) }
    }

    fun approveFile(fileId: String) {
        setFileApproval(fileId, FileApprovalStatus.APPROVED)
    }

    fun rejectFile(fileId: String) {
        setFileApproval(fileId, FileApprovalStatus.REJECTED)
    }

    private fun setFileApproval(fileId: String, status: FileApprovalStatus) {
        // Demo approvals change DemoRepository directly and never reach Firestore.
        if (_demoMode.value) {
            DemoRepository.updateFileApproval(fileId, status)
            return
        }
        viewModelScope.launch {
            runCatching { firebase.updateFileApprovalStatus(fileId, status) }.onFailure { _opError.value = it.message }
        }
    }

    /** The client accepts the file attached to [task], which completes the task. */
    fun approveTaskAttachment(task: ProjectTask) {
        // DONE maps to the task_done activity type in updateTaskStatus.
        updateTaskStatus(task.id, TaskStatus.DONE, taskTitle = task.title)
    }

    /** Moves the task to [status] and tells the studio. */
    fun updateTaskStatus(taskId: String, status: TaskStatus, taskTitle: String) {
        viewModelScope.launch {
            // If the status write throws, the rest of this block is skipped: no push and no log
            // entry, only opError.
            runCatching {
                firebase.updateTaskStatus(taskId, status)
                // E.g. status REVIEW and title "Intro cut" give "<name>: Intro cut is now review";
                // with no user loaded the name part is empty.
                val body = "${_currentUser.value?.name.orEmpty()}: $taskTitle is now ${status.name.lowercase()}"
                // A failed push never undoes the status change.
                runCatching {
                    firebase.queueAdminPush(
                        title = "Task updated",
                        body = body,
                        channelId = NotificationHelper.CHANNEL_MESSAGES,
                        notificationTag = "tasks"
                    )
                }
                // Any TaskStatus other than these three is logged as task_updated.
                val type = when (status) {
                    TaskStatus.DONE -> "task_done"
                    TaskStatus.IN_PROGRESS -> "task_changes"
                    TaskStatus.REVIEW -> "task_review"
                    else -> "task_updated"
                }
                // Runs after the push attempt, so a failed push still logs; it is skipped if no
                // user is loaded by this point.
                _currentUser.value?.let { firebase.logActivity(it.id, type, "Task updated", body, it.name, taskId) }
            }.onFailure { _opError.value = it.message }
        }
    }

    fun deleteTask(taskId: String) {
        viewModelScope.launch {
            runCatching { firebase.deleteTask(taskId) }.onFailure { _opError.value = it.message }
        }
    }

    /** Takes back a task sent for the client's approval: it is in progress again, with the studio. */
    fun undoTaskApprovalRequest(taskId: String) {
        // The write is launched without checking whether a user or the demo flag is set.
        viewModelScope.launch {
            runCatching { firebase.updateTaskStatus(taskId, TaskStatus.IN_PROGRESS) }.onFailure { _opError.value = it.message }
        }
    }

    /** Starts a Lenco payment of [amount] under [reference]; the checkout dialog reads [pendingPayment]. */
    fun initiateLencoPayment(reference: String, amount: Double) {
        _pendingPayment.value = reference to amount
    }

    /** Closes the Lenco checkout without recording anything. */
    fun clearPendingPayment() {
        _pendingPayment.value = null
    }

    /**
     * Records a payment the checkout reported: the client is activated with what they have paid and still
     * owe, the payment is kept as a paid invoice, and the quote it paid (if [reference] names one) is paid.
     */
    fun completeLencoPayment(reference: String, amount: Double) {
        // Without a loaded user the report is dropped and the checkout stays open, since the
        // pending payment is cleared only after this check.
        val user = _currentUser.value ?: return
        _pendingPayment.value = null
        viewModelScope.launch {
            runCatching {
                // The reference matches only when it equals the id of a quote in the current list;
                // with no match the invoice is titled "Balance Payment" and no quote is marked
                // paid.
                val quote = quotes.value.firstOrNull { it.id == reference }
                // E.g. owing 500 and paying 200 leaves 300; paying 700 against 500 leaves 0, never
                // a negative balance.
                val remaining = (user.amountRemaining - amount).coerceAtLeast(0.0)
                // The stored amount paid is the total less what remains.
                firebase.activateClientAfterPayment(user.id, user.amountPaid + amount + remaining, remaining, "Lenco Pay", user.email)
                // The payment is stored as a new PAID quote of type invoice, with lines and
                // category copied from the matched quote and sourceQuoteId pointing back to it
                // (empty when none matched).
                firebase.createQuote(
                    Quote(
                        title = quote?.title ?: "Balance Payment",
                        clientId = user.id,
                        clientName = user.name,
                        clientEmail = user.email,
                        amount = amount,
                        amountPaid = amount,
                        lines = quote?.lines.orEmpty(),
                        serviceCategory = quote?.serviceCategory.orEmpty(),
                        sourceQuoteId = quote?.id.orEmpty(),
                        type = "invoice",
                        status = QuoteStatus.PAID,
                        paymentMethod = "Lenco Pay",
                        paidDate = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date()),
                    )
                )
                // Reached only after the invoice is created; if an earlier step throws, the quote
                // keeps its status and the message goes to opError.
                quote?.let { firebase.updateQuoteStatus(it.id, QuoteStatus.PAID) }
            }.onFailure { _opError.value = it.message }
        }
    }

    /** Stores the post whose statistics the project shows, and when it was fetched. */
    fun fetchProjectStats(projectId: String, url: String) {
        viewModelScope.launch {
            _statsLoading.value = true
            _statsError.value = null
            // The URL is trimmed before saving, and a failure goes to statsError rather than
            // opError.
            runCatching { firebase.updateProjectStatsUrl(projectId, url.trim()) }.onFailure { _statsError.value = it.message }
            // Reset after either outcome, because runCatching has already absorbed any failure.
            _statsLoading.value = false
        }
    }

    fun requestScrollToTask(taskId: String?) {
        // Passing null clears the request, so the Tasks tab scrolls nowhere.
        _scrollToTaskId.value = taskId
    }

    /**
     * Fetches a submitted review file that could not be streamed into the download cache, where the
     * home tab finds it on its next composition.
     */
    fun requestSignedSubmittedStream(fileId: String) {
        viewModelScope.launch {
            runCatching {
                val meta = drive.getFileMetadata(fileId).getOrThrow()
                // The extension is taken from the file's name: "clip.MP4" gives "mp4", and a name
                // with no dot gives an empty extension.
                FileDownloader.download(getApplication(), drive, fileId, meta.name.substringAfterLast(".", "").lowercase())
            }.onFailure { _opError.value = it.message }
        }
    }

    /** Saves the client's answer to the project's contract; an acceptance also records the consent. */
    fun respondToProjectContract(projectId: String, contractText: String, accepted: Boolean) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            runCatching {
                if (accepted) {
                    // The quote id comes from the project's sourceQuoteId and is empty when the
                    // project is not in the current list.
                    val quoteId = projects.value.firstOrNull { it.id == projectId }?.sourceQuoteId.orEmpty()
                    // Consent is saved before the status is written, so a consent failure leaves
                    // the contract status unchanged.
                    firebase.saveAgreementConsent(user.email, user.name, quoteId, contractText)
                }
                firebase.updateProjectContractStatus(projectId, if (accepted) "accepted" else "declined")
            }.onFailure { _opError.value = it.message }
        }
    }

    /** Looks for a new quote sent to the client's e-mail, to start the next project's sign-up. */
    fun searchAndStartNewProject(onResult: (StartProjectResult) -> Unit) {
        // With no user loaded the search runs with an empty e-mail; Found reports the e-mail as
        // stored on the user, untrimmed.
        val email = _currentUser.value?.email.orEmpty()
        viewModelScope.launch {
            // fold turns every outcome into exactly one onResult call, including a failed search.
            onResult(
                runCatching { firebase.getQuoteByClientEmail(email.trim().lowercase()) }.fold(
                    onSuccess = { if (it != null) StartProjectResult.Found(email) else StartProjectResult.NoneFound },
                    onFailure = { StartProjectResult.Error(it.message ?: "Search failed") }
                )
            )
        }
    }

    /** Posts a Drive file's link to the studio chat and lists the file with the client's files. */
    suspend fun sendDriveLinkMessage(url: String) {
        val user = _currentUser.value ?: return
        // Does nothing without a loaded user; the empty lambda is the other overload's final
        // callback.
        sendDriveLinkMessage(url, user) { }
    }

    /** Records the files added to the client's project folders on Drive. */
    fun syncDriveFiles() {
        // A call made while a sync is running returns at once.
        if (_filesRefreshing.value) return
        viewModelScope.launch {
            _filesRefreshing.value = true
            // Works from the project and file lists as they stand at this moment.
            runCatching { syncDriveFolders(firebase, drive, projects.value, files.value) }.onFailure { _opError.value = it.message }
            // Reset after either outcome, so a failed sync does not block later ones.
            _filesRefreshing.value = false
        }
    }

    /** Uploads an annotated frame picked from a video; INBOX also posts it to the studio chat. */
    fun uploadAnnotatedFrame(uri: Uri, name: String, dest: AnnotationUploadDest) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            runCatching {
                // Falls back to JPEG when the content resolver reports no type.
                val mime = getApplication<Application>().contentResolver.getType(uri) ?: "image/jpeg"
                // A name with 1 to 4 characters after its last dot keeps them; otherwise an
                // extension from the type is appended. E.g. "frame" with image/png becomes
                // "frame.png", and "shot.final" (5 characters) with JPEG becomes "shot.final.jpg".
                val fileName = if (name.substringAfterLast(".", "").length in 1..4) name else "$name.${if (mime == "image/png") "png" else "jpg"}"
                // Shown as uploading before the folder lookup, so the screen reacts at once.
                _uploadState.value = UploadState.Uploading(fileName)
                // An empty project id sends the frame to the client's folder.
                val result = uploadFrame(user, "") { folderId ->
                    drive.uploadFile(uri, fileName, mime, folderId) { p, t -> _uploadState.value = UploadState.Uploading(fileName, p, t) }
                }
                // The file record is saved before the chat message, and Success is set only after
                // both.
                firebase.saveFileRecord(frameRecord(user, fileName, result))
                if (dest == AnnotationUploadDest.INBOX) sendFrameMessage(user, fileName, "", result)
                _uploadState.value = UploadState.Success(fileName)
            }.onFailure { _uploadState.value = UploadState.Error(it.message ?: "Upload failed") }
        }
    }

    /** Uploads an annotated frame and posts it, with [description], to the studio chat. */
    suspend fun shareAnnotatedFrame(file: File, fileName: String, description: String, onProgress: (Long, Long) -> Unit) {
        // Unlike uploadAnnotatedFrame, this neither catches failures nor touches uploadState:
        // errors reach the caller, and progress goes only to onProgress.
        val user = _currentUser.value ?: return
        val result = uploadFrame(user, "") { drive.uploadLocalFile(file, frameMime(fileName), it, onProgress) }
        firebase.saveFileRecord(frameRecord(user, fileName, result))
        sendFrameMessage(user, fileName, description, result)
    }

    /** Uploads a frame as the client's review feedback on [task], open for the studio to answer. */
    suspend fun submitReviewFeedbackFrame(task: ProjectTask, file: File, name: String, desc: String, onProgress: (Long, Long) -> Unit) {
        val user = _currentUser.value ?: return
        // The task's project folder is used when the project has one.
        val result = uploadFrame(user, task.projectId) { drive.uploadLocalFile(file, frameMime(name), it, onProgress) }
        // This is the plain frame record plus review fields set with copy, marked open and unread
        // for the admin.
        firebase.saveFileRecord(
            frameRecord(user, name, result).copy(
                projectId = task.projectId,
                projectTitle = task.projectTitle,
                taskTitle = task.title,
                reviewFeedback = true,
                reviewFeedbackTaskId = task.id,
                reviewFeedbackComment = desc,
                reviewFeedbackOpen = true,
                reviewFeedbackAdminUnread = true
            )
        )
    }

    /**
     * Only a name ending in .png (in any case) is sent as PNG; every other name, with or without
     * an extension, is sent as JPEG.
     */
    private fun frameMime(name: String) = if (name.endsWith(".png", ignoreCase = true)) "image/png" else "image/jpeg"

    // Frames go to the project's Drive folder when it has one, else to the client's folder.
    private suspend fun uploadFrame(
        user: AppUser,
        projectId: String,
        upload: suspend (folderId: String) -> Result<DriveUploadResult>
    ): DriveUploadResult {
        // A blank root id in admin settings falls back to the fixed id given here.
        val root = prefs.adminSettings.first().driveRootFolderId.ifBlank { "YOUR_DRIVE_ROOT_FOLDER_ID" }
        // A blank project id skips the lookup; a lookup that returns null also falls back to the
        // client's folder.
        val folderId = projectId.takeIf { it.isNotBlank() }?.let { firebase.getProjectDriveFolderId(it) }
            ?: drive.getOrCreateClientFolder(user.name, root).getOrThrow()
        // Both the folder step and the upload throw through getOrThrow, so callers see a single
        // exception on any failure.
        return upload(folderId).getOrThrow()
    }

    /**
     * Frames the client uploads are recorded as already APPROVED; the size is formatted from
     * Drive's byte count, and the thumbnail link is built from the Drive file id.
     */
    private fun frameRecord(user: AppUser, name: String, result: DriveUploadResult) = FileItem(
        name = name,
        ext = name.substringAfterLast(".", "").lowercase(),
        sizeMb = formatFileSize(result.sizeBytes),
        clientId = user.id,
        clientName = user.name,
        uploadedBy = user.id,
        uploadedByName = user.name,
        driveFileId = result.fileId,
        driveViewLink = result.webViewLink,
        thumbnailUrl = "https://drive.google.com/thumbnail?id=${result.fileId}&sz=w400",
        approvalStatus = FileApprovalStatus.APPROVED,
        uploadedAt = Timestamp.now()
    )

    /**
     * Posts into the thread between the user and "admin"; a blank description is replaced by a
     * short default text that ends with the file name.
     */
    private suspend fun sendFrameMessage(user: AppUser, fileName: String, description: String, result: DriveUploadResult) {
        firebase.sendMessage(
            Message(
                threadId = firebase.threadId(user.id, "admin"),
                senderId = user.id,
                senderName = user.name,
                text = description.ifBlank { "\uD83D\uDCCE $fileName" },
                fileId = result.fileId,
                fileName = fileName,
                thumbnailUrl = "https://drive.google.com/thumbnail?id=${result.fileId}&sz=w400",
                timestamp = Timestamp.now()
            )
        )
    }
}
