/*
 * Wraps Firebase Auth and Firestore in suspend functions and Flows. One-shot calls go through a
 * private Task.await bridge, and observe functions turn snapshot listeners into conflated flows
 * that emit the whole result on each change and stop listening when collection ends. Many writes
 * about a client also append an activityLog entry, and those first read settings/admin for the
 * studio name they credit. New documents get their id from document() before the write, and the id
 * is copied into the stored object so its id field matches the document id.
 */
package com.beldavia.fliport.data

import android.net.Uri
import com.beldavia.fliport.model.AccessRequest
import com.beldavia.fliport.model.ActivityLogEntry
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.Advert
import com.beldavia.fliport.model.AppNotification
import com.beldavia.fliport.model.AppUpdateInfo
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.DeviceInstall
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Manager
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteRequest
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.ReviewFeedbackMessage
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.model.Thread
import com.beldavia.fliport.model.UserRole
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.util.NotificationHelper
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Firebase Auth and Firestore for the whole app. Documents:
 * users/{uid}, managers, projects, tasks, files, quotes, quoteRequests, services, adverts,
 * notifications, activityLog, threads/{threadId} with threads/{threadId}/messages,
 * accessRequests, agreements, payments, deviceInstalls/{deviceId}, popFiles/{uid},
 * adminSessions/{uid}, managerSessions/{uid}; settings/admin (AdminSettings), settings/appUpdate
 * (AppUpdateInfo), settings/adminSecurity (admin password); config/admin_fcm (admin device token).
 * Outgoing e-mails and pushes are queued in mail and pushQueue for the server to send; a push's
 * data holds the keys FliportMessagingService reads (title, body, channel, screen, targetId, ...).
 */
class FirebaseRepository {

    /**
     * Both come from the default FirebaseApp as it stands when this object is built, so they use
     * whichever project FlipportApp set up at start.
     */
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /** The settings/adminSecurity document: the admin password and whether it must be reset. */
    data class AdminSecurityDoc(val password: String = "", val needsReset: Boolean = false)

    // ── Flows ─────────────────────────────────────────────────────────────────

    /** settings/admin; the defaults while the document does not exist. */
    fun adminSettingsFlow(): Flow<AdminSettings> =
        db.collection("settings").document("admin").docFlow(AdminSettings::class.java).map { it ?: AdminSettings() }

    /**
     * Emits null while settings/appUpdate does not exist, unlike adminSettingsFlow, which
     * substitutes defaults.
     */
    fun appUpdateInfoFlow(): Flow<AppUpdateInfo?> =
        db.collection("settings").document("appUpdate").docFlow(AppUpdateInfo::class.java)

    /**
     * There is no orderBy, so services arrive in Firestore's default order, by document id.
     */
    fun observeServices(): Flow<List<Service>> = db.collection("services").listFlow(Service::class.java)

    /** A client's own files, less the studio's private shared folder; any other role sees every file. */
    fun observeFiles(user: AppUser, roles: List<UserRole>): Flow<List<FileItem>> =
        (if (UserRole.CLIENT in roles) db.collection("files").whereEqualTo("clientId", user.id) else db.collection("files"))
            .orderBy("uploadedAt", Query.Direction.DESCENDING)
            .listFlow(FileItem::class.java)
            .map { files -> if (UserRole.CLIENT in roles) files.filter { it.folderOverride != "shared_internal" } else files }

    /** A client's own quotes; any other role sees every quote. */
    fun observeQuotes(user: AppUser, roles: List<UserRole>): Flow<List<Quote>> =
        if (UserRole.CLIENT in roles) observeClientQuotes(user.id)
        else db.collection("quotes").orderBy("createdAt", Query.Direction.DESCENDING).listFlow(Quote::class.java)

    /**
     * Filters on clientId and sorts newest first; observeQuotes delegates here for clients.
     */
    fun observeClientQuotes(clientId: String): Flow<List<Quote>> =
        db.collection("quotes").whereEqualTo("clientId", clientId)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .listFlow(Quote::class.java)

    /** The messages of the user's thread with the studio, oldest first. */
    fun observeMessages(user: AppUser, roles: List<UserRole>): Flow<List<Message>> =
        db.collection("threads").document(threadId(user.id, ADMIN_ID)).collection("messages")
            .orderBy("timestamp")
            .listFlow(Message::class.java)

    /** The adverts assigned to the client. */
    fun observeAdvertInbox(clientId: String): Flow<List<Advert>> =
        db.collection("adverts").orderBy("createdAt", Query.Direction.DESCENDING).listFlow(Advert::class.java)
            .map { adverts -> adverts.filter { a -> a.assignments.any { it.clientId == clientId } } }

    /**
     * Only this client's projects, newest first.
     */
    fun observeClientProjects(clientId: String): Flow<List<Project>> =
        db.collection("projects").whereEqualTo("clientId", clientId)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .listFlow(Project::class.java)

    /**
     * Tasks of all the client's projects come in one list, ordered by sortOrder ascending.
     */
    fun observeClientWorkflowTasks(clientId: String): Flow<List<ProjectTask>> =
        db.collection("tasks").whereEqualTo("clientId", clientId).orderBy("sortOrder").listFlow(ProjectTask::class.java)

    /**
     * Only this client's entries, newest first; logActivity writes them.
     */
    fun observeActivityLog(clientId: String): Flow<List<ActivityLogEntry>> =
        db.collection("activityLog").whereEqualTo("clientId", clientId)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .listFlow(ActivityLogEntry::class.java)

    /**
     * Only notifications whose recipientId is this user, newest first.
     */
    fun observeNotifications(userId: String): Flow<List<AppNotification>> =
        db.collection("notifications").whereEqualTo("recipientId", userId)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .listFlow(AppNotification::class.java)

    /**
     * Matches threads whose participantIds array contains the user, which sendMessage writes on
     * every send; a thread without that array never appears here.
     */
    fun observeThreads(userId: String): Flow<List<Thread>> =
        db.collection("threads").whereArrayContains("participantIds", userId)
            .orderBy("lastMessageTime", Query.Direction.DESCENDING)
            .listFlow(Thread::class.java)

    /** The messages of one thread, oldest first. */
    fun observeMessages(threadId: String): Flow<List<Message>> =
        db.collection("threads").document(threadId).collection("messages")
            .orderBy("timestamp")
            .listFlow(Message::class.java)

    // ── Auth and sessions ─────────────────────────────────────────────────────

    suspend fun signInAnonymously() {
        // Unlike the runCatching sign-ins below, a failure here is thrown to the caller.
        auth.signInAnonymously().await()
    }

    suspend fun signInAdminWithGoogle(idToken: String) {
        // Passes null as the access token, so the credential rests on the Google ID token alone.
        auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await()
    }

    /**
     * Any exception, a wrong password included, comes back as Result.failure rather than being
     * thrown.
     */
    suspend fun signInAdmin(email: String, password: String): Result<Unit> = runCatching {
        auth.signInWithEmailAndPassword(email, password).await()
        Unit
    }

    /**
     * Creating the account also signs Firebase Auth in as that new account.
     */
    suspend fun adminCreateAccount(email: String, password: String): Result<Unit> = runCatching {
        auth.createUserWithEmailAndPassword(email, password).await()
        Unit
    }

    /** Signs in with the old password, then changes it. */
    suspend fun adminUpdatePassword(email: String, oldPassword: String, newPassword: String): Result<Unit> = runCatching {
        // Signing in with the old password both checks it and gives updatePassword a fresh login;
        // afterwards the current user is that account, and error() here becomes a Result.failure.
        val user = auth.signInWithEmailAndPassword(email, oldPassword).await().user ?: error("Admin sign-in failed.")
        user.updatePassword(newPassword).await()
        Unit
    }

    /** Drops the registry of admin sessions, which belongs to the account being recreated. */
    suspend fun deleteAdminSessions() {
        // Deletes one document at a time and awaits each, so a failure stops partway and leaves
        // the remaining sessions in place.
        for (doc in db.collection("adminSessions").get().await().documents) doc.reference.delete().await()
    }

    suspend fun updateAdminSecurityNeedsReset() {
        // Merge changes only needsReset and leaves the stored password in place.
        db.collection("settings").document("adminSecurity").set(mapOf("needsReset" to true), SetOptions.merge()).await()
    }

    /**
     * Null when the document is missing; fields absent from it take AdminSecurityDoc's defaults,
     * and those defaults also give toObject the no-argument constructor it needs.
     */
    suspend fun readAdminSecurityDoc(): AdminSecurityDoc? =
        db.collection("settings").document("adminSecurity").get().await().toObject(AdminSecurityDoc::class.java)

    suspend fun signInClient(email: String, password: String): Result<Unit> = runCatching {
        auth.signInWithEmailAndPassword(email, password).await()
        Unit
    }

    suspend fun sendPasswordResetEmail(email: String) {
        auth.sendPasswordResetEmail(email).await()
    }

    /** Creates the client's sign-in account and returns its uid. */
    suspend fun createClientAccount(email: String, password: String): Result<String> = runCatching {
        // Returns the new uid; a null user becomes a failure through error().
        auth.createUserWithEmailAndPassword(email, password).await().user?.uid ?: error("Account creation failed")
    }

    /**
     * Changes the client's sign-in password. The current one is the accountPassword of the
     * client's access request, which then holds the new one.
     */
    suspend fun setClientPassword(clientId: String, password: String) {
        // The steps run in order: look up the client's email, find the access request, sign in as
        // the client with the request's stored password (empty when there is none), change the
        // password, then record it on the request and set hasPassword. Afterwards Firebase Auth's
        // current user is the client, and a throw at any step leaves the later writes undone.
        val email = getUser(clientId)?.email ?: error("Client not found.")
        val request = db.collection("accessRequests").whereEqualTo("userId", clientId).get().await().documents.firstOrNull()
        val user = auth.signInWithEmailAndPassword(email, request?.getString("accountPassword").orEmpty()).await().user
            ?: error("Sign-in failed.")
        user.updatePassword(password).await()
        // The safe calls skip this write when no access request exists.
        request?.reference?.update("accountPassword", password)?.await()
        db.collection("users").document(clientId).update("hasPassword", true).await()
    }

    /** Clears the client's password, so the next sign-in goes by email alone. */
    suspend fun resetClientPassword(clientId: String) {
        // Only the users flag changes; the Auth account and the request's accountPassword stay as
        // they were.
        db.collection("users").document(clientId).update("hasPassword", false).await()
    }

    suspend fun registerAdminSession() = registerSession("adminSessions")

    suspend fun registerManagerSession() = registerSession("managerSessions")

    private suspend fun registerSession(collection: String) {
        // Keyed by the signed-in uid, so each account has one session document that a later
        // registration overwrites; an account without an email stores an empty string.
        val user = auth.currentUser ?: error("Not signed in.")
        db.collection(collection).document(user.uid)
            .set(mapOf("uid" to user.uid, "email" to (user.email ?: ""), "lastSeenAt" to Timestamp.now())).await()
    }

    suspend fun saveAdminPhotoUrl(url: String) {
        // Merge keeps the rest of settings/admin.
        db.collection("settings").document("admin").set(mapOf("adminPhotoUrl" to url), SetOptions.merge()).await()
    }

    suspend fun saveAdminToken(token: String, deviceId: String) {
        // Without merge the document is replaced, so only the latest admin device's token and id
        // are kept.
        db.collection("config").document("admin_fcm").set(mapOf("token" to token, "deviceId" to deviceId)).await()
    }

    suspend fun saveUserFcmToken(uid: String, token: String, deviceId: String) {
        // Merge keeps the rest of the user's document.
        db.collection("users").document(uid).set(mapOf("fcmToken" to token, "deviceId" to deviceId), SetOptions.merge()).await()
    }

    fun signOutClient() {
        auth.signOut()
    }

    /** Adds the emails (lower case) to settings/admin adminEmails, keeping those already there. */
    suspend fun mergeAdminEmails(emails: List<String>) {
        val ref = db.collection("settings").document("admin")
        val current = (ref.get().await().get("adminEmails") as? List<*>)?.map { it.toString() } ?: emptyList()
        val merged = (current + emails.map { it.trim().lowercase() }).filter { it.isNotBlank() }.distinct()
        ref.set(mapOf("adminEmails" to merged), SetOptions.merge()).await()
    }

    // ── Users ─────────────────────────────────────────────────────────────────

    suspend fun getUserByEmail(email: String): AppUser? =
        db.collection("users").whereEqualTo("email", email.trim().lowercase()).limit(1).get().await()
            .documents.firstOrNull()?.toObject(AppUser::class.java)

    /**
     * Null when users/{uid} does not exist.
     */
    suspend fun getUser(uid: String): AppUser? =
        db.collection("users").document(uid).get().await().toObject(AppUser::class.java)

    /** The uid that the client's access request recorded for this email. */
    suspend fun getClientUidByEmail(email: String): String =
        db.collection("accessRequests").whereEqualTo("email", email.trim().lowercase()).get().await()
            .documents.firstNotNullOfOrNull { it.getString("userId")?.takeIf { id -> id.isNotBlank() } }
            ?: error("No account found for $email.")

    suspend fun createUser(user: AppUser) {
        // Set without merge replaces any document already under this id.
        db.collection("users").document(user.id).set(user).await()
    }

    /**
     * Reads every manager and compares on the client side, with the input trimmed and case
     * ignored; a manager with no email never matches.
     */
    suspend fun getManagerByEmail(email: String): Manager? =
        db.collection("managers").get().await().documents
            .firstOrNull { it.getString("email").equals(email.trim(), ignoreCase = true) }
            ?.toObject(Manager::class.java)

    /** Records which client the admin is viewing the portal as; null when none. */
    suspend fun setAdminViewingAs(clientId: String?) {
        // Null is stored as an empty string, so readers see a blank value rather than a missing
        // field.
        db.collection("settings").document("admin").set(mapOf("viewingAsClientId" to (clientId ?: "")), SetOptions.merge()).await()
    }

    // ── Projects and tasks ────────────────────────────────────────────────────

    suspend fun createProject(project: Project): String {
        // document() makes the id locally before the write, and the copy stores it in the object
        // so its id field equals the document id.
        val ref = db.collection("projects").document()
        ref.set(project.copy(id = ref.id)).await()
        return ref.id
    }

    /** Creates the project from a quote that no project has used yet, and marks the quote used. */
    suspend fun createProjectFromQuote(project: Project, quoteId: String): String {
        val quote = db.collection("quotes").document(quoteId).get().await().toObject(Quote::class.java)
            ?: error("This quotation or invoice could not be found.")
        // error() throws, so a quote that is already used creates nothing.
        if (quote.consumedByProjectId.isNotBlank()) error("This quotation or invoice has already been used.")
        val projectId = createProject(project.copy(sourceQuoteId = quoteId))
        // Example: a quote with a blank consumedByProjectId yields a new project carrying
        // sourceQuoteId, then gets that project's id written back, so a second call on it stops at
        // the check above.
        db.collection("quotes").document(quoteId).update("consumedByProjectId", projectId).await()
        return projectId
    }

    suspend fun createClientTasks(tasks: List<ProjectTask>) {
        // Runs one task at a time: each createTask writes the task, reads the studio name and logs
        // an entry, so three tasks make three task_created entries.
        for (task in tasks) createTask(task)
    }

    /**
     * A missing or blank driveFolderId reads as null.
     */
    suspend fun getProjectDriveFolderId(projectId: String): String? =
        db.collection("projects").document(projectId).get().await().getString("driveFolderId")?.takeIf { it.isNotBlank() }

    suspend fun updateProjectDriveFolderId(projectId: String, folderId: String) {
        db.collection("projects").document(projectId).update("driveFolderId", folderId).await()
    }

    suspend fun getTask(taskId: String): ProjectTask? =
        db.collection("tasks").document(taskId).get().await().toObject(ProjectTask::class.java)

    /**
     * Matches the exact title within the project; only the first match's id is returned.
     */
    suspend fun findTaskByTitle(projectId: String, title: String): String? =
        db.collection("tasks").whereEqualTo("projectId", projectId).whereEqualTo("title", title).limit(1).get().await()
            .documents.firstOrNull()?.id

    suspend fun createTask(task: ProjectTask): String {
        val ref = db.collection("tasks").document()
        // A createdAt that is already set is kept; only a null one becomes now.
        ref.set(task.copy(id = ref.id, createdAt = task.createdAt ?: Timestamp.now())).await()
        // Every created task, each one from createClientTasks included, adds a task_created entry
        // to the client's log.
        logActivity(task.clientId, "task_created", "New task", task.title, studioName(), ref.id, task.attachedFileThumbnailUrl)
        return ref.id
    }

    suspend fun updateTaskFile(taskId: String, fileName: String, webViewLink: String, thumbnailUrl: String) {
        updateTask(taskId, "attachedFileName" to fileName, "attachedFileUrl" to webViewLink, "attachedFileThumbnailUrl" to thumbnailUrl)
        // The log entry is written after the update, with the thumbnail as its image.
        logTaskActivity(taskId, "task_file", "File added", thumbnailUrl)
    }

    suspend fun updateTaskNote(taskId: String, note: String) {
        updateTask(taskId, "description" to note)
        logTaskActivity(taskId, "task_updated", "Task updated")
    }

    suspend fun updateTaskIsDeliverable(taskId: String, value: Boolean) = updateTask(taskId, "isDeliverable" to value)

    /** Clears the deliverable flag on the client's other tasks of the project. */
    suspend fun clearOtherDeliverables(clientId: String, projectId: String, excludeTaskId: String) {
        // Reads only this client's tasks of this project that are still flagged as deliverable.
        val docs = db.collection("tasks").whereEqualTo("clientId", clientId).whereEqualTo("projectId", projectId)
            .whereEqualTo("isDeliverable", true).get().await().documents
        // Every match except excludeTaskId is cleared, one awaited update at a time.
        for (doc in docs) if (doc.id != excludeTaskId) doc.reference.update("isDeliverable", false).await()
    }

    suspend fun updateTaskStatus(taskId: String, status: TaskStatus) = updateTask(taskId, "status" to status)

    /** Puts the task in review, waiting on the client; a non-blank note becomes its description. */
    suspend fun sendTaskForClientApproval(taskId: String, note: String) {
        // These four fields are always set together; a blank note leaves the stored description
        // untouched.
        val fields = mutableListOf<Pair<String, Any?>>(
            "status" to TaskStatus.REVIEW, "waitingOn" to "client", "clientApprovalRequired" to true, "visibleToClient" to true,
        )
        if (note.isNotBlank()) fields += "description" to note
        updateTask(taskId, *fields.toTypedArray())
        logTaskActivity(taskId, "task_review", "Ready for your review")
    }

    suspend fun queueTaskApprovalPush(clientId: String, title: String, message: String, thumbnailUrl: String = "") {
        queuePush(
            clientId,
            mapOf(
                "title" to title, "body" to message, "imageUrl" to thumbnailUrl, "screen" to "tasks",
                "channel" to NotificationHelper.CHANNEL_APPROVALS,
            )
        )
        // This log entry has an empty targetId.
        logActivity(clientId, "task_approval", title, message, studioName(), "", thumbnailUrl)
    }

    private suspend fun updateTask(taskId: String, vararg fields: Pair<String, Any?>) {
        // A Firestore update fails when the document does not exist, so these task writes never
        // create a task.
        db.collection("tasks").document(taskId).update(mapOf(*fields)).await()
    }

    // ── Files, messages, notifications ────────────────────────────────────────

    suspend fun saveFileRecord(file: FileItem): String {
        // A blank id means a new record; a set id overwrites that record in full.
        val ref = if (file.id.isBlank()) db.collection("files").document() else db.collection("files").document(file.id)
        ref.set(file.copy(id = ref.id)).await()
        // The studio's private shared files are not the client's activity.
        if (file.folderOverride != "shared_internal") {
            // Studio uploads are credited to the studio name, others to the uploader's name, or to
            // the client's name when that is blank.
            val who = if (file.uploadedBy == ADMIN_ID) studioName() else file.uploadedByName.ifBlank { file.clientName }
            logActivity(file.clientId, "file_upload", "New file", file.name, who, ref.id, file.thumbnailUrl)
        }
        return ref.id
    }

    /** The id of the chat thread between two users, the same whichever comes first. */
    fun threadId(a: String, b: String): String = listOf(a, b).sorted().joinToString("_")

    /**
     * Adds the message to its thread, updates the thread's last message and the other side's unread
     * count, and queues a push to the other side.
     */
    suspend fun sendMessage(message: Message) {
        // The message is written first under a fresh id; the thread document is then read and
        // rewritten, with its counters derived from the stored values.
        val threadRef = db.collection("threads").document(message.threadId)
        val msgRef = threadRef.collection("messages").document()
        msgRef.set(message.copy(id = msgRef.id)).await()
        // Every thread is a client's with the studio; the client's id may hold "_" itself.
        val clientId = message.threadId.split("_").filter { it != ADMIN_ID }.joinToString("_")
        // Example: thread id admin_ab_cd splits into admin, ab and cd; dropping admin and
        // rejoining gives client ab_cd, and sorting gives participants [ab_cd, admin].
        val participants = listOf(ADMIN_ID, clientId).sorted()
        // A thread with no stored document starts from Thread's defaults with this id.
        val thread = threadRef.get().await().toObject(Thread::class.java) ?: Thread(id = message.threadId)
        // A studio message raises clientUnreadCount; a client message raises unreadCount and
        // records the sender as the thread's client.
        val fromStudio = message.senderId == ADMIN_ID
        threadRef.set(
            thread.copy(
                participantIds = participants,
                lastMessage = message.text,
                lastMessageTime = message.timestamp,
                unreadCount = if (fromStudio) thread.unreadCount else thread.unreadCount + 1,
                clientUnreadCount = if (fromStudio) thread.clientUnreadCount + 1 else thread.clientUnreadCount,
                clientId = if (fromStudio) thread.clientId else message.senderId,
                clientName = if (fromStudio) thread.clientName else message.senderName,
            )
        ).await()
        val who = if (fromStudio) studioName() else message.senderName
        logActivity(clientId, "message", message.senderName, message.text, who, message.threadId, message.thumbnailUrl)
        // The recipient is the participant who is not the sender: the client for a studio message,
        // admin for the client's own. With no such participant, no push is queued.
        val recipient = participants.firstOrNull { it != message.senderId } ?: return
        queuePush(
            recipient,
            mapOf(
                "title" to message.senderName, "body" to message.text, "channel" to NotificationHelper.CHANNEL_MESSAGES,
                "screen" to "inbox", "targetId" to message.threadId, "senderId" to message.senderId,
            )
        )
    }

    suspend fun saveNotification(notification: AppNotification) {
        val ref = db.collection("notifications").document()
        // Any id already on the notification is replaced by the new document's id.
        ref.set(notification.copy(id = ref.id)).await()
    }

    /**
     * Records the client's proof of payment under popFiles/{uid} and returns its address. The file
     * itself stays where the uri points: there is no file storage behind this repository.
     */
    suspend fun uploadPopFile(uid: String, uri: Uri): String {
        // One record per uid, so a later upload replaces the earlier record.
        db.collection("popFiles").document(uid).set(mapOf("uid" to uid, "uri" to uri.toString(), "uploadedAt" to Timestamp.now())).await()
        return uri.toString()
    }

    // ── Quotes and payments ───────────────────────────────────────────────────

    suspend fun createQuote(quote: Quote): String {
        val ref = db.collection("quotes").document()
        ref.set(quote.copy(id = ref.id)).await()
        // The log title is built from the quote's type, so a type of Invoice gives "New Invoice".
        logActivity(quote.clientId, "quote_new", "New ${quote.type}", quote.title, studioName(), ref.id)
        return ref.id
    }

    suspend fun dismissQuoteRequest(requestId: String) {
        // The request is marked dismissed; its document stays.
        db.collection("quoteRequests").document(requestId).update("status", "dismissed").await()
    }

    suspend fun updateQuoteClientId(quoteId: String, clientId: String) {
        db.collection("quotes").document(quoteId).update("clientId", clientId).await()
    }

    suspend fun updateQuoteStatus(quoteId: String, status: QuoteStatus) {
        // The status is written first and the quote read back for the log; if the quote is gone by
        // then, nothing is logged.
        db.collection("quotes").document(quoteId).update("status", status).await()
        val quote = db.collection("quotes").document(quoteId).get().await().toObject(Quote::class.java) ?: return
        // The body ends with the status constant's name in lower case.
        logActivity(quote.clientId, "quote_updated", "Quote updated", "${quote.title} is now ${status.name.lowercase()}", studioName(), quoteId)
    }

    /** The newest quote for the email that no project has used yet. */
    suspend fun getQuoteByClientEmail(email: String): Quote? =
        db.collection("quotes").whereEqualTo("clientEmail", email.trim().lowercase())
            .orderBy("createdAt", Query.Direction.DESCENDING).get().await()
            .toObjects(Quote::class.java).firstOrNull { it.consumedByProjectId.isBlank() }

    suspend fun submitQuoteRequest(request: QuoteRequest) {
        val ref = db.collection("quoteRequests").document()
        ref.set(request.copy(id = ref.id)).await()
    }

    suspend fun updateClientPaymentAndActivate(clientId: String, amountPaid: Double, balance: Double, deliveryDate: String) {
        // Sets the figures as given and activates the client, without adding a payments record.
        db.collection("users").document(clientId).update(
            mapOf("amountPaid" to amountPaid, "amountRemaining" to balance, "deliveryDate" to deliveryDate, "status" to UserStatus.ACTIVE)
        ).await()
    }

    /** Records the payment and activates the client with what was paid and what remains. */
    suspend fun activateClientAfterPayment(
        clientId: String,
        quoteAmount: Double,
        balanceAmount: Double,
        paymentMethod: String,
        clientEmail: String,
    ) {
        // The payment is recorded before the user is updated, so if the second write fails the
        // record exists without an activated client.
        db.collection("payments").add(
            mapOf(
                "clientId" to clientId, "clientEmail" to clientEmail, "quoteAmount" to quoteAmount,
                "balanceAmount" to balanceAmount, "paymentMethod" to paymentMethod, "paidAt" to Timestamp.now(),
            )
        ).await()
        // amountPaid is the quote minus the balance, floored at zero: a quote of 1000 with a
        // balance of 400 gives 600, and a balance of 1200 gives 0.
        db.collection("users").document(clientId).update(
            mapOf(
                "status" to UserStatus.ACTIVE,
                "amountPaid" to (quoteAmount - balanceAmount).coerceAtLeast(0.0),
                "amountRemaining" to balanceAmount,
            )
        ).await()
    }

    suspend fun saveAgreementConsent(clientEmail: String, clientName: String, quoteId: String, contractText: String) {
        // add() makes a new id, so each consent is kept as a separate document.
        db.collection("agreements").add(
            mapOf(
                "clientEmail" to clientEmail, "clientName" to clientName, "quoteId" to quoteId,
                "contractText" to contractText, "agreedAt" to Timestamp.now(),
            )
        ).await()
    }

    // ── Requests, queued mail and pushes, adverts, devices, services ──────────

    suspend fun submitAccessRequest(request: AccessRequest) {
        val ref = db.collection("accessRequests").document()
        ref.set(request.copy(id = ref.id)).await()
    }

    suspend fun queueEmail(recipients: List<String>, subject: String, html: String, text: String, from: String) {
        // Each e-mail is stored with its recipient list and both the HTML and text bodies.
        db.collection("mail").add(
            mapOf("to" to recipients, "from" to from, "subject" to subject, "html" to html, "text" to text, "createdAt" to Timestamp.now())
        ).await()
    }

    /** A push to the admin's device (config/admin_fcm). */
    suspend fun queueAdminPush(title: String, body: String, channelId: String, notificationTag: String) =
        queuePush(ADMIN_ID, mapOf("title" to title, "body" to body, "channel" to channelId, "tag" to notificationTag))

    suspend fun queueAdvertPush(
        clientId: String,
        title: String,
        message: String,
        imageUrl: String,
        redirectLink: String,
        ctaText: String,
        advertId: String,
    ) {
        // Besides the push, the advert is logged in the client's activity with its image.
        queuePush(
            clientId,
            mapOf(
                "title" to title, "body" to message, "imageUrl" to imageUrl, "actionUrl" to redirectLink,
                "btnLabel" to ctaText, "advertId" to advertId, "channel" to NotificationHelper.CHANNEL_ADVERTS,
            )
        )
        logActivity(clientId, "advert", title, message, studioName(), advertId, imageUrl)
    }

    /** Stamps the client's assignment of the advert with this trigger. */
    suspend fun recordAdvertTrigger(advertId: String, clientId: String) {
        val ref = db.collection("adverts").document(advertId)
        // Reads, changes and writes back the whole assignments list: only this client's entry gets
        // the time and a count one higher, for example 2 becomes 3. With no matching entry, the
        // list is written back unchanged.
        val advert = ref.get().await().toObject(Advert::class.java) ?: error("Advert not found.")
        val now = Timestamp.now()
        val assignments = advert.assignments.map {
            if (it.clientId == clientId) it.copy(lastTriggeredAt = now, triggerCount = it.triggerCount + 1) else it
        }
        ref.update("assignments", assignments).await()
    }

    suspend fun reportDeviceInstall(deviceId: String, model: String, versionCode: Int, versionName: String, userEmail: String, userRole: String) {
        // Keyed by deviceId and merged, so each device keeps one document that every report
        // refreshes.
        db.collection("deviceInstalls").document(deviceId).set(
            mapOf(
                "deviceId" to deviceId, "model" to model, "versionCode" to versionCode, "versionName" to versionName,
                "lastSeenAt" to Timestamp.now(), "lastUserEmail" to userEmail, "lastUserRole" to userRole,
            ),
            SetOptions.merge()
        ).await()
    }

    suspend fun upsertService(service: Service) {
        // A blank id creates a service with a fresh id; otherwise the stored service is replaced
        // in full.
        val ref = if (service.id.isBlank()) db.collection("services").document() else db.collection("services").document(service.id)
        ref.set(service.copy(id = ref.id)).await()
    }

    /** Sets clientApprovalRequired on the tasks, by title, of every project made from the service. */
    suspend fun syncTaskApprovalFromService(serviceId: String, approvalByTitle: Map<String, Boolean>) {
        // One query for the projects, then one per project for its tasks, each update awaited in
        // turn.
        val projects = db.collection("projects").whereEqualTo("serviceId", serviceId).get().await().documents
        for (project in projects) {
            for (task in db.collection("tasks").whereEqualTo("projectId", project.id).get().await().documents) {
                // Tasks whose title is not in the map keep their flag. Example: {Draft=true} sets
                // the Draft tasks to true and leaves Final alone.
                val approval = approvalByTitle[task.getString("title")] ?: continue
                task.reference.update("clientApprovalRequired", approval).await()
            }
        }
    }

    /** Records an event in the client's activity log, which the client's Activity screen shows. */
    suspend fun logActivity(clientId: String, type: String, title: String, body: String, who: String, targetId: String, imageUrl: String = "") {
        val ref = db.collection("activityLog").document()
        // ActivityLogEntry is built with positional arguments, so their order must follow its
        // constructor.
        ref.set(ActivityLogEntry(ref.id, clientId, type, title, body, who, targetId = targetId, imageUrl = imageUrl)).await()
    }

    /** The same, for an event on a stored task, by the studio. */
    private suspend fun logTaskActivity(taskId: String, type: String, title: String, imageUrl: String = "") {
        // If the task is missing, nothing is logged.
        val task = getTask(taskId) ?: return
        logActivity(task.clientId, type, title, task.title, studioName(), taskId, imageUrl)
    }

    /**
     * Read from settings/admin on every call; empty when the field or the document is missing.
     */
    private suspend fun studioName(): String =
        db.collection("settings").document("admin").get().await().getString("studioName").orEmpty()

    private suspend fun queuePush(to: String, data: Map<String, String>) {
        // "to" is a user id or ADMIN_ID; the data map holds only strings.
        db.collection("pushQueue").add(mapOf("to" to to, "data" to data, "createdAt" to Timestamp.now())).await()
    }

    // ── Admin and client portal view models ───────────────────────────────────

    fun observeUser(uid: String): Flow<AppUser?> = db.collection("users").document(uid).docFlow(AppUser::class.java)

    /**
     * Clients are the users whose role equals UserRole.CLIENT.
     */
    fun observeClients(): Flow<List<AppUser>> =
        db.collection("users").whereEqualTo("role", UserRole.CLIENT).listFlow(AppUser::class.java)

    fun observeProjects(): Flow<List<Project>> =
        db.collection("projects").orderBy("createdAt", Query.Direction.DESCENDING).listFlow(Project::class.java)

    fun observeAllFiles(): Flow<List<FileItem>> =
        db.collection("files").orderBy("uploadedAt", Query.Direction.DESCENDING).listFlow(FileItem::class.java)

    fun observeManagers(): Flow<List<Manager>> = db.collection("managers").listFlow(Manager::class.java)

    fun observeDeviceInstalls(): Flow<List<DeviceInstall>> = db.collection("deviceInstalls").listFlow(DeviceInstall::class.java)

    fun observeProjectTasks(projectId: String): Flow<List<ProjectTask>> =
        db.collection("tasks").whereEqualTo("projectId", projectId).orderBy("sortOrder").listFlow(ProjectTask::class.java)

    suspend fun updateProjectDueDate(projectId: String, dueDate: Timestamp?) {
        db.collection("projects").document(projectId).update("dueDate", dueDate).await()
    }

    /** "accepted" or "declined": the client's answer to the project's contract. */
    suspend fun updateProjectContractStatus(projectId: String, status: String) {
        db.collection("projects").document(projectId).update("contractStatus", status).await()
    }

    /** The post whose statistics the project shows, and when it was last fetched. */
    suspend fun updateProjectStatsUrl(projectId: String, url: String) {
        db.collection("projects").document(projectId).update(mapOf("statsUrl" to url, "statsLastFetched" to Timestamp.now())).await()
    }

    /** Sets each project's task counts and progress (done / all, in percent) from its tasks; projects without tasks keep theirs. */
    suspend fun recalculateProjectProgress() {
        // Reads every project, then each project's tasks with one query per project.
        for (project in db.collection("projects").get().await().documents) {
            val tasks = db.collection("tasks").whereEqualTo("projectId", project.id).get().await().toObjects(ProjectTask::class.java)
            if (tasks.isEmpty()) continue
            val done = tasks.count { it.status == TaskStatus.DONE }
            // Integer percent, rounded down: 3 done of 7 gives 300 / 7 = 42, with tasksOpen 4.
            project.reference.update(mapOf("tasksDone" to done, "tasksOpen" to tasks.size - done, "progress" to done * 100 / tasks.size)).await()
        }
    }

    suspend fun deleteTask(taskId: String) {
        db.collection("tasks").document(taskId).delete().await()
    }

    suspend fun updateTaskNeedsApproval(taskId: String, needsApproval: Boolean) = updateTask(taskId, "clientApprovalRequired" to needsApproval)

    suspend fun updateFileApprovalStatus(fileId: String, status: FileApprovalStatus) {
        db.collection("files").document(fileId).update("approvalStatus", status).await()
        val file = db.collection("files").document(fileId).get().await().toObject(FileItem::class.java) ?: return
        // Any status other than REJECTED is logged as approved.
        val type = if (status == FileApprovalStatus.REJECTED) "file_rejected" else "file_approved"
        val title = if (status == FileApprovalStatus.REJECTED) "File rejected" else "File approved"
        // The entry is credited to the client's name from users, empty when that user is missing.
        logActivity(file.clientId, type, title, file.name, getUser(file.clientId)?.name.orEmpty(), fileId, file.thumbnailUrl)
    }

    suspend fun setFileDeliverable(fileId: String, isDeliverable: Boolean) {
        // The file field is named deliverable, not isDeliverable as on tasks.
        db.collection("files").document(fileId).update("deliverable", isDeliverable).await()
    }

    /** The studio's answer to a client's review feedback: added to the file's conversation, unread by the client. */
    suspend fun updateReviewFeedbackAdminComment(fileId: String, comment: String) {
        val ref = db.collection("files").document(fileId)
        val file = ref.get().await().toObject(FileItem::class.java) ?: error("File not found.")
        // The studio's comment is appended to the stored conversation and marked unread for the
        // client and read for the studio.
        ref.update(
            mapOf(
                "reviewFeedbackAdminComment" to comment,
                "reviewFeedbackMessages" to file.reviewFeedbackMessages + ReviewFeedbackMessage(sender = ADMIN_ID, text = comment),
                "reviewFeedbackClientUnread" to true, "reviewFeedbackAdminUnread" to false,
            )
        ).await()
    }

    suspend fun deleteFile(fileId: String) {
        // Deletes only the Firestore record.
        db.collection("files").document(fileId).delete().await()
    }

    suspend fun deleteQuote(quoteId: String) {
        db.collection("quotes").document(quoteId).delete().await()
    }

    suspend fun updateQuotePdfDriveFileId(quoteId: String, fileId: String) {
        db.collection("quotes").document(quoteId).update("pdfDriveFileId", fileId).await()
    }

    suspend fun addManager(manager: Manager) {
        val ref = db.collection("managers").document()
        ref.set(manager.copy(id = ref.id)).await()
    }

    suspend fun removeManager(managerId: String) {
        db.collection("managers").document(managerId).delete().await()
    }

    /** The projects the manager may see. */
    suspend fun updateManagerProjects(managerId: String, projectIds: List<String>) {
        // Replaces the whole projectIds list.
        db.collection("managers").document(managerId).update("projectIds", projectIds).await()
    }

    suspend fun saveAppUpdateInfo(info: AppUpdateInfo) {
        // Replaces settings/appUpdate in full.
        db.collection("settings").document("appUpdate").set(info).await()
    }

    // ── Admin quotes, services, adverts and settings screens ──────────────────

    /** Saves an edited quote over the stored one. */
    suspend fun updateQuote(quote: Quote) {
        // Set without merge replaces the stored quote, keyed by its id.
        db.collection("quotes").document(quote.id).set(quote).await()
        logActivity(quote.clientId, "quote_updated", "Quote updated", quote.title, studioName(), quote.id)
    }

    suspend fun deleteService(serviceId: String) {
        db.collection("services").document(serviceId).delete().await()
    }

    fun observeAdverts(): Flow<List<Advert>> =
        db.collection("adverts").orderBy("createdAt", Query.Direction.DESCENDING).listFlow(Advert::class.java)

    /** Creates the advert when its id is blank, else replaces it; returns its id. */
    suspend fun saveAdvert(advert: Advert): String {
        val ref = if (advert.id.isBlank()) db.collection("adverts").document() else db.collection("adverts").document(advert.id)
        // updatedAt is stamped on every save, new or existing.
        ref.set(advert.copy(id = ref.id, updatedAt = Timestamp.now())).await()
        return ref.id
    }

    suspend fun deleteAdvert(advertId: String) {
        db.collection("adverts").document(advertId).delete().await()
    }

    /** settings/admin, which adminSettingsFlow reads. */
    suspend fun saveAdminSettings(settings: AdminSettings) {
        // Without merge the whole document is replaced, so any field the AdminSettings object does
        // not carry is removed.
        db.collection("settings").document("admin").set(settings).await()
    }

    // ── Workspace folders ─────────────────────────────────────────────────────

    /** folderConfigs/{clientId}: the studio's labels, locks and custom folders of a client's workspace. */
    fun observeFolderConfig(clientId: String): Flow<FolderConfigData> =
        db.collection("folderConfigs").document(clientId).docFlow(FolderConfigData::class.java).map { it ?: FolderConfigData() }

    suspend fun saveFolderConfig(clientId: String, config: FolderConfigData) {
        // Replaces folderConfigs/{clientId} in full.
        db.collection("folderConfigs").document(clientId).set(config).await()
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
        addOnCompleteListener { task ->
            val error = task.exception
            // Resumes with the result on success, or throws the task's exception in the waiting
            // coroutine.
            if (error == null) cont.resume(task.result) else cont.resumeWithException(error)
        }
    }

    // Each snapshot holds the whole state, so conflate() gives a slow collector the latest one.
    private fun <T> Query.listFlow(type: Class<T>): Flow<List<T>> = callbackFlow {
        // A listener error closes the flow with that error, so the collector's collect throws;
        // otherwise each snapshot is mapped and offered with trySend.
        val registration = addSnapshotListener { snap, error ->
            if (error != null) close(error) else if (snap != null) trySend(snap.toObjects(type))
        }
        // The listener is removed when the collector stops.
        awaitClose { registration.remove() }
    }.conflate()

    /**
     * Works like listFlow for one document; a snapshot of a missing document maps to null.
     */
    private fun <T> DocumentReference.docFlow(type: Class<T>): Flow<T?> = callbackFlow {
        val registration = addSnapshotListener { snap, error ->
            if (error != null) close(error) else if (snap != null) trySend(snap.toObject(type))
        }
        awaitClose { registration.remove() }
    }.conflate()

    companion object {
        // The studio's side of every chat thread and the recipient of admin pushes.
        const val ADMIN_ID = "admin"
    }
}
