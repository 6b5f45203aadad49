package com.beldavia.fliport.viewmodel

import android.app.Application
import android.net.Uri
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.BuildConfig
import com.beldavia.fliport.FlipportApp
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.data.RememberedAccount
import com.beldavia.fliport.data.formatFileSize
import com.beldavia.fliport.model.AccessRequest
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUpdateInfo
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.model.UserRole
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.util.EmailTemplates
import com.beldavia.fliport.util.NotificationHelper
import com.google.firebase.Timestamp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/**
 * Holds login, onboarding and admin-settings state, and restores the saved session when the view
 * model is created.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = PreferencesRepository(application)
    internal val firebase = FirebaseRepository()
    internal val drive = GoogleDriveRepository(application)

    private val _state = MutableStateFlow<AuthState>(AuthState.Idle)
    val state = _state.asStateFlow()

    // Nonce signalling a successful password save.
    private val _passwordSaveNonce = MutableStateFlow(0)
    val passwordSaveNonce = _passwordSaveNonce.asStateFlow()

    // Nonce signalling a successful password reset.
    private val _passwordResetNonce = MutableStateFlow(0)
    val passwordResetNonce = _passwordResetNonce.asStateFlow()

    // Accounts the user has opted in to remember across restarts.
    val rememberedAccounts: StateFlow<List<RememberedAccount>> = prefs.rememberedAccounts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // App-update info from Firebase, collected eagerly; null until known.
    val appUpdateInfo: StateFlow<AppUpdateInfo?> =
        firebase.appUpdateInfoFlow()
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // The version code the user chose to bypass. 0 = none.
    val bypassedUpdateVersionCode: StateFlow<Int> =
        prefs.bypassedUpdateVersionCode.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    private val _uploadStatus = MutableStateFlow<OnboardingUploadStatus>(OnboardingUploadStatus.Idle)
    val uploadStatus = _uploadStatus.asStateFlow()

    // Quote fetched for the client before signup.
    internal val _preSignupQuote = MutableStateFlow<Quote?>(null)
    val preSignupQuote = _preSignupQuote.asStateFlow()

    // The email that was quoted.
    private val _quotedEmail = MutableStateFlow("")
    val quotedEmail = _quotedEmail.asStateFlow()

    // Service catalog from Firestore.
    val services = firebase.observeServices().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Contract text kept in memory while the signature screen is shown.
    internal var _pendingContractText = ""

    // True while quote data is being fetched.
    private val _quoteFetching = MutableStateFlow(false)
    val quoteFetching = _quoteFetching.asStateFlow()

    // Activation error shown in the UI; null when there is none.
    private val _activationError = MutableStateFlow<String?>(null)
    val activationError = _activationError.asStateFlow()

    // Combined admin settings: Drive settings from DataStore merged with admin settings from Firestore.
    /**
     * Eagerly started, so the value read during activation is the latest emission, or the default
     * AdminSettings() before the first one.
     */
    val adminSettings: StateFlow<AdminSettings> = combine(
        prefs.driveSettings,
        firebase.adminSettingsFlow()
    ) { drive, firestore ->
        mergeDriveSettings(drive, firestore)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, AdminSettings())

    init {
        // Restore session on app start
        viewModelScope.launch {
            // A session is restored only when both role and user id are stored; if either is
            // missing the state stays Idle.
            val role = prefs.loggedInUserRole.first() ?: return@launch
            val userId = prefs.loggedInUserId.first() ?: return@launch
            // Demo-role recovery: a persisted "demo_client" session is cleared so the user
            // lands on the regular login screen.
            if (userId == "demo_client") {
                prefs.clearSession()
                _state.value = AuthState.Idle
                return@launch
            }
            // Read once here, so AdminLoggedIn holds a snapshot that later settings changes do not
            // update.
            val settings = prefs.adminSettings.first()
            // Re-establish the Firebase Auth identity before any Firestore read.
            if (role == "CLIENT") {
                // A failed anonymous sign-in is swallowed, so the client session is still restored
                // as ClientLoggedIn.
                runCatching { firebase.signInAnonymously() }
            }
            if (role == "ADMIN") {
                // Re-register the admin session on every cold start.
                runCatching { firebase.registerAdminSession() }
                // Re-save FCM token on cold start.
                saveAdminFcmToken()
            }
            if (role == "MANAGER") {
                // Re-register the manager session on every cold start.
                runCatching { firebase.registerManagerSession() }
            }
            // Set before any logged-in state is emitted, and reset to false for every non-admin
            // role.
            FlipportApp.setAdminSession(role == "ADMIN")

            when (role) {
                "ADMIN" -> _state.value = AuthState.AdminLoggedIn(settings)
                "MANAGER" -> {
                    // Fetch the manager document from Firestore using the stored userId (= email).
                    val managerUser = runCatching { firebase.getManagerByEmail(userId) }.getOrNull()
                    // A failed lookup counts as not found, so an error here also clears the stored
                    // session.
                    if (managerUser != null) {
                        _state.value = AuthState.ManagerLoggedIn(managerUser)
                    } else {
                        // No manager found — clear session and return to login.
                        prefs.clearSession()
                        _state.value = AuthState.Idle
                    }
                }
                "CLIENT" -> _state.value = AuthState.ClientLoggedIn(userId)
                else -> _state.value = AuthState.Idle
            }
        }

        // Sync admin emails from Drive in the background on every cold start.
        viewModelScope.launch(Dispatchers.IO) { syncAdminEmailsFromDrive() }
    }

    fun bypassUpdate(versionCode: Int) {
        viewModelScope.launch { prefs.setBypassedUpdateVersionCode(versionCode) }
    }

    fun reportDeviceInstall(
        deviceId: String, model: String,
        userEmail: String = "", userRole: String = ""
    ) {
        viewModelScope.launch {
            // A failed install report is ignored and does not reach the UI.
            runCatching {
                firebase.reportDeviceInstall(
                    deviceId  = deviceId,
                    model     = model,
                    versionCode = 11,
                    versionName  = "2.4",
                    userEmail   = userEmail,
                    userRole    = userRole
                )
            }
        }
    }

    fun rememberAccount(email: String, name: String, photoUrl: String?) {
        viewModelScope.launch { prefs.saveRememberedAccount(email, name, photoUrl.orEmpty()) }
    }

    fun forgetAccount(email: String) {
        viewModelScope.launch { prefs.removeRememberedAccount(email) }
    }


    /**
     * Queues a notification e-mail only when it is enabled and e-mail notifications are on in the
     * admin's settings. A failed write does not interrupt the flow.
     */
    private suspend fun maybeEmail(
        enabled: Boolean,
        to: List<String>,
        template: Triple<String, String, String>
    ) {
        // No recipients or a disabled flag means nothing is queued and admin settings are never
        // read.
        if (!enabled || to.isEmpty()) return
        // This is the latest collected snapshot; until the preference flow emits, it holds the
        // AdminSettings() defaults.
        val settings = adminSettings.value
        if (!settings.emailNotificationsEnabled) return
        // The sender is "Name <address>" only when both fields are set; otherwise it is the bare
        // address, which may itself be blank.
        val from = if (settings.emailFromName.isNotBlank() && settings.emailFromAddress.isNotBlank()) {
            "${settings.emailFromName} <${settings.emailFromAddress}>"
        } else {
            settings.emailFromAddress
        }
        // Queueing failures are swallowed so a notification problem never interrupts the calling
        // flow.
        runCatching {
            firebase.queueEmail(
                recipients = to,
                subject = template.first,
                html = template.second,
                text = template.third,
                from = from
            )
        }
    }

    /**
     * Looks up the client's quotation by their e-mail and leaves the result in
     * [preSignupQuote].
     */
    fun fetchPreSignupQuote(email: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Observers can show progress while the lookup runs; the flag is reset after the
            // result is stored, since runCatching keeps an exception from skipping the reset.
            _quoteFetching.value = true
            _preSignupQuote.value = runCatching {
                firebase.getQuoteByClientEmail(email.trim().lowercase())
            }.getOrNull()
            _quoteFetching.value = false
        }
    }

    /**
     * Starts onboarding from the quotation's e-mail: stores the normalized e-mail, clears the
     * pending quotation and contract, moves to [AuthState.QuoteFound] and starts the lookup.
     */
    fun startQuoteSignupForEmail(email: String) {
        val cleanEmail = email.trim().lowercase()
        // A blank or whitespace-only email leaves every state untouched.
        if (cleanEmail.isBlank()) return
        _quotedEmail.value = cleanEmail
        // The previous quote and contract are cleared before the state changes, so screens
        // reacting to QuoteFound never see stale data from an earlier email.
        _preSignupQuote.value = null
        _pendingContractText = ""
        _state.value = AuthState.QuoteFound(cleanEmail)
        // The email is already normalized here; normalizing it again inside the fetch gives the
        // same value.
        fetchPreSignupQuote(cleanEmail)
    }

    fun clearActivationError() { _activationError.value = null }

    /**
     * Sets the app to guest mode.
     * Signs in to Firebase anonymously so the database is accessible,
     * but transitions the auth state to GuestMode (not AdminMode).
     */
    fun enterGuestMode() {
        viewModelScope.launch {
            // Create an anonymous Firebase account so reads/writes succeed
            runCatching { firebase.signInAnonymously() }
            // Guest state is set even when anonymous sign-in fails, because runCatching swallows
            // the error.
            _state.value = AuthState.GuestMode
        }
    }

    // ── Private helpers ────────────────────────────────────────────────────────

    /**
     * Pulls protected admin emails from Drive and merges them into Firebase.
     * Failures are silently ignored (Firebase list still works).
     */
    private suspend fun syncAdminEmailsFromDrive() {
        try {
            // Drive file holding the protected admin emails
            val driveEmails = drive.fetchProtectedAdmins("DRIVE_FILE_ID_PLACEHOLDER").getOrNull()?.takeIf { it.isNotEmpty() }
                ?: return
            // Reached only with a non-empty list; a failed or empty Drive result returns before
            // merging.
            firebase.mergeAdminEmails(driveEmails)
        } catch (_: Exception) {
            // Drive fetch is optional — Firebase static list is the fallback
        }
    }

    // ── Role resolution ────────────────────────────────────────────────────────

    /**
     * Returns true if [input] matches the admin username (if username login) or
     * is a known admin email address (from adminSettings or Drive).
     *
     * Supports two credential modes:
     *  - Username/password: `input` must match `adminSettings.adminUsername`, ignoring case and
     *                       surrounding whitespace
     *  - Email + Google Sign-In: `input` must match one of `adminSettings.adminEmails` or the
     *                            Drive-fetched emails, ignoring case and surrounding whitespace
     *
     * If settings are not cached locally, this function waits up to 5 seconds to fetch them
     * before evaluating.
     */
    suspend fun isAdminIdentity(input: String): Boolean {
        // Ensure settings loaded
        val cached = adminSettings.value
        // Settings count as loaded if either emails or a username is present; only a fully empty
        // cache triggers a fetch.
        val settings = if (cached.adminEmails.isNotEmpty() ||
            cached.adminUsername.isNotBlank()
        ) {
            cached
        } else {
            // A timeout yields null, so the empty cache is used. With the Drive wait below, a cold
            // call can take about 9 s (5 s + 4 s).
            withTimeoutOrNull(5_000) { fetchAdminSettings() } ?: cached
        }
        // Also merge Drive-fetched emails as a fallback — ensures the static admin
        // account works even if Firestore adminEmails is empty or not yet synced.
        val driveEmails = withTimeoutOrNull(4_000) { fetchDriveAdminEmails() } ?: emptyList()
        val allAdminEmails = (settings.adminEmails + driveEmails).map { it.trim().lowercase() }
        // Any "@" selects the email path, so a username containing "@" is never compared with
        // adminUsername.
        return if ("@" in input) {
            // Email-based login (Google Sign-In path)
            input.trim().lowercase() in allAdminEmails
        } else {
            // Username-based login
            input.trim().equals(settings.adminUsername, ignoreCase = true)
        }
    }

    /**
     * Returns true if [input] is either:
     *  - the admin identity (username or pre-approved email), or
     *  - an email address registered in the Firestore managers collection.
     */
    suspend fun isAdminOrManagerIdentity(input: String): Boolean =
        isAdminIdentity(input) || isManagerIdentity(input)

    /**
     * Returns true if [input] is an email address that has a manager doc in Firestore.
     * Only queries for email-format inputs — no point querying Firestore for usernames.
     */
    suspend fun isManagerIdentity(input: String): Boolean {
        // Usernames skip the Firestore query entirely.
        if ("@" !in input) return false
        // Any lookup failure counts as not a manager rather than propagating.
        return runCatching {
            firebase.getManagerByEmail(input.trim()) != null
        }.getOrDefault(false)
    }

    // ── Google Sign-In — Admin AND Manager ───────────────────────────────────
    // Priority: known admin → known manager (Firestore email) → reject unknown.
    //
    // Admin sign-in steps:
    //   1. Validate email against allowed list (admin settings + Drive sheet)
    //   2. Sign in to Firebase Auth with the Google token, anonymously as fallback
    //   3. Write registry doc and photo URL
    //   4. Persist the session and activate the admin gate
    fun handleGoogleAdminSignIn(email: String?, photoUrl: String?, idToken: String?) {
        viewModelScope.launch {
            _state.value = AuthState.Loading
            val cleanEmail = email?.trim()?.lowercase()
            if (cleanEmail.isNullOrBlank()) {
                _state.value = AuthState.Error("Sign-in was cancelled."); return@launch
            }

            // ── Determine the admin list ──────────────────────────────────
            // Only reload the settings when the cached ones hold no admin data yet
            val cachedSettings = adminSettings.value
            val baseSettings = if (cachedSettings.adminEmails.isEmpty() && cachedSettings.adminUsername.isBlank())
                withTimeoutOrNull(5_000) { fetchAdminSettings() } ?: cachedSettings
            else cachedSettings

            // Also fetch the admin email sheet in case the settings aren't fully populated yet
            val sheetEmails = withTimeoutOrNull(4_000) { fetchDriveAdminEmails() } ?: emptyList()
            val allAdminEmails = (baseSettings.adminEmails + sheetEmails)
                .map { it.trim().lowercase() }
            val isAdmin = allAdminEmails.any { it == cleanEmail }

            if (isAdmin) {
                // 1) Firebase Auth: Google credential if a token is present, anonymous otherwise
                if (!idToken.isNullOrBlank()) {
                    val firebaseSignIn = runCatching { firebase.signInAdminWithGoogle(idToken) }
                    if (firebaseSignIn.isFailure) {
                        try { firebase.signInAnonymously() } catch (_: Throwable) {}
                    }
                } else {
                    try { firebase.signInAnonymously() } catch (_: Throwable) {}
                }
                // 2) Write registry
                try { firebase.registerAdminSession() } catch (_: Throwable) {}
                // 3) Persist Google photo URL to Firestore for cross-device display
                if (!photoUrl.isNullOrBlank()) {
                    try { firebase.saveAdminPhotoUrl(photoUrl) } catch (_: Throwable) {}
                }
                // 4) Persist session for auto-login on next launch
                prefs.saveSession("admin", "ADMIN")
                // 5) Register FCM token and activate the session
                saveAdminFcmToken()
                FlipportApp.setAdminSession(true)
                _state.value = AuthState.AdminLoggedIn(
                    baseSettings.copy(adminPhotoUrl = photoUrl ?: baseSettings.adminPhotoUrl)
                )
                return@launch
            }

            // ── Manager lookup by email ───────────────────────────────
            val manager = runCatching { firebase.getManagerByEmail(cleanEmail) }.getOrNull()
            if (manager != null) {
                // Google credential if a token is present, anonymous otherwise
                if (idToken.isNullOrBlank()) {
                    try { firebase.signInAnonymously() } catch (_: Throwable) {}
                } else {
                    val firebaseSignIn = runCatching { firebase.signInAdminWithGoogle(idToken) }
                    if (firebaseSignIn.isFailure) {
                        try { firebase.signInAnonymously() } catch (_: Throwable) {}
                    }
                }
                try { firebase.registerManagerSession() } catch (_: Throwable) {}

                prefs.saveSession(cleanEmail, "MANAGER")
                _state.value = AuthState.ManagerLoggedIn(
                    manager.copy(photoUrl = photoUrl ?: manager.photoUrl)
                )
                return@launch
            }

            // ── Unrecognised email → reject ───────────────────────────
            _state.value = AuthState.Error(
                "$cleanEmail is not an authorised admin or manager account."
            )
        }
    }

    // Holds the ID of the quote that was just approved
    private val _approvedQuoteId = MutableStateFlow<String?>(null)
    val approvedQuoteId: StateFlow<String?> = _approvedQuoteId

    // Holds IDs of quotes that arrived after the client signed in
    private val _postSignInQuoteIds = MutableStateFlow<List<String>>(emptyList())
    val postSignInQuoteIds: StateFlow<List<String>> = _postSignInQuoteIds

    private val adminEmail: String              get() = BuildConfig.ADMIN_EMAIL.lowercase()
    private val adminFirebasePassword: String   get() = BuildConfig.ADMIN_FIREBASE_PASSWORD

    companion object {
        // Session id of the temporary admin session opened while no admin password is stored.
        const val TEMP_UID = "temp_admin"
    }

    /**
     * Admin login:
     *   1. If no password is stored in Firestore (first run), skip Firebase Auth and
     *      open a temporary admin session.
     *   2. Otherwise:
     *      a. Verify the password against Firestore.
     *      b. Attempt Firebase Auth sign-in.
     *      c. If the user is not found, re-create the account; on invalid credentials,
     *         try to update the password and, failing that, re-create the account.
     */
    fun adminLogin(password: String) {
        viewModelScope.launch {
            _state.value = AuthState.Loading
            val stored = firebase.readAdminSecurityDoc()?.password ?: ""
            if (stored.isEmpty()) {
                // No password in Firestore — first run, let AdminDashboardViewModel handle setup
                prefs.saveSession(TEMP_UID, "ADMIN")
                _state.value = AuthState.AdminLoggedIn(adminSettings.value)
                return@launch
            }
            if (password != stored) {
                _state.value = AuthState.Error("Incorrect password.")
                return@launch
            }
            firebase.signInAdmin(adminEmail, adminFirebasePassword)
                .recoverCatching { authEx ->
                    when (authEx) {
                        is com.google.firebase.auth.FirebaseAuthInvalidUserException -> {
                            firebase.adminCreateAccount(adminEmail, adminFirebasePassword).getOrThrow()
                        }
                        is com.google.firebase.auth.FirebaseAuthInvalidCredentialsException -> {
                            firebase.adminUpdatePassword(adminEmail, adminFirebasePassword, adminFirebasePassword)
                                .recoverCatching { innerEx ->
                                    if (innerEx is com.google.firebase.auth.FirebaseAuthInvalidCredentialsException) {
                                        // Firebase Auth password diverged from Firestore — hard-reset: recreate account
                                        firebase.deleteAdminSessions()
                                        firebase.adminCreateAccount(adminEmail, adminFirebasePassword).getOrThrow()
                                        firebase.updateAdminSecurityNeedsReset()
                                    } else {
                                        throw innerEx
                                    }
                                }.getOrThrow()
                        }
                        else -> throw authEx
                    }
                }
                .onSuccess {
                    prefs.saveSession(BuildConfig.ADMIN_UID, "ADMIN")
                    saveFcmToken(BuildConfig.ADMIN_UID)
                    _state.value = AuthState.AdminLoggedIn(adminSettings.value)
                }
                .onFailure { ex ->
                    _state.value = AuthState.Error(ex.message ?: "Admin sign-in failed.")
                }
        }
    }

    fun loginClient(email: String) {
        viewModelScope.launch {
            _state.value = AuthState.Loading
            val cleanEmail = email.trim().lowercase()

            val existingUser = runCatching { firebase.getUserByEmail(cleanEmail) }.getOrNull()
            if (existingUser != null) {
                if (existingUser.status == UserStatus.SUSPENDED) {
                    _state.value = AuthState.Error("Your account has been suspended. Contact the studio.")
                    return@launch
                }
                if (existingUser.hasPassword) {
                    // User has set a password — show password screen
                    _state.value = AuthState.ClientNeedsPassword(cleanEmail)
                } else {
                    // Returning user without password — sign in anonymously then start the client session
                    runCatching { firebase.signInAnonymously() }
                    prefs.saveSession(existingUser.id, "CLIENT")
                    saveFcmToken(existingUser.id)
                    _state.value = AuthState.ClientLoggedIn(existingUser.id)
                    notifyAdminClientLogin(existingUser.name)
                }
            } else {
                // Pre-signup check: does this email have a pending quote?
                val preSignupQuote = runCatching { firebase.getQuoteByClientEmail(cleanEmail) }.getOrNull()
                if (preSignupQuote != null) {
                    _preSignupQuote.value = preSignupQuote
                    _quotedEmail.value    = cleanEmail
                    _state.value = AuthState.QuoteFound(cleanEmail)
                } else {
                    _state.value = AuthState.NoQuoteFound
                }
            }
        }
    }

    fun loginAdmin()    { _state.value = AuthState.AdminPassword }
    fun cancelAdminPassword() { _state.value = AuthState.Idle }

    /** Sign in returning client with their password. */
    fun loginClientWithPassword(email: String, password: String) {
        viewModelScope.launch {
            _state.value = AuthState.Loading
            val cleanEmail = email.trim().lowercase()
            val result = runCatching {
                firebase.signInClient(cleanEmail, password).getOrThrow()
            }
            if (result.isFailure) {
                _state.value = AuthState.Error("Incorrect password. Try again or use Forgot Password.")
            } else {
                val user = runCatching { firebase.getUserByEmail(cleanEmail) }.getOrNull()
                if (user == null) {
                    _state.value = AuthState.Error("Account not found.")
                } else if (user.status == UserStatus.SUSPENDED) {
                    _state.value = AuthState.Error("Your account has been suspended. Contact the studio.")
                } else {
                    prefs.saveSession(user.id, "CLIENT")
                    saveFcmToken(user.id)
                    _state.value = AuthState.ClientLoggedIn(user.id)
                    notifyAdminClientLogin(user.name)
                }
            }
        }
    }

    /** Sends a Firebase password reset email. */
    fun sendPasswordReset(email: String) {
        viewModelScope.launch {
            _state.value = AuthState.Loading
            val result = runCatching {
                val cleanEmail = email.trim().lowercase()
                firebase.sendPasswordResetEmail(cleanEmail)
            }
            result.onSuccess {
                _state.value = AuthState.PasswordResetSent
            }
            result.onFailure {
                _state.value = AuthState.Error(it.message ?: "Failed to send reset email.")
            }
        }
    }

    fun setPassword(newPassword: String) {
        viewModelScope.launch {
            val clientId = prefs.loggedInUserId.first()
            if (clientId == null) {
                _state.value = AuthState.Error("No active client session. Please sign in again.")
                return@launch
            }

            _state.value = AuthState.Loading
            runCatching {
                // A failed anonymous sign-in is ignored; the password update still runs.
                runCatching { firebase.signInAnonymously() }
                firebase.setClientPassword(clientId, newPassword)
            }.onSuccess {
                prefs.saveSession(clientId, "CLIENT")
                _passwordSaveNonce.value += 1
                _state.value = AuthState.ClientLoggedIn(clientId)
            }.onFailure {
                _state.value = AuthState.Error(it.message ?: "Failed to update password.")
            }
        }
    }
    fun resetPassword() {
        viewModelScope.launch {
            val currentClientId = prefs.loggedInUserId.first()
            if (currentClientId == null) {
                _state.value = AuthState.Error("No active client session. Please sign in again.")
                return@launch
            }

            _state.value = AuthState.Loading
            runCatching {
                // A failed anonymous sign-in is ignored; the password reset still runs.
                runCatching { firebase.signInAnonymously() }
                firebase.resetClientPassword(currentClientId)
            }.onSuccess {
                _passwordResetNonce.value += 1
                _state.value = AuthState.ClientLoggedIn(currentClientId)
            }.onFailure {
                _state.value = AuthState.Error(it.message ?: "Failed to reset password.")
            }
        }
    }


    fun requestAccess(name: String, email: String, company: String) {
        if (name.isBlank() || email.isBlank()) {
            _state.value = AuthState.Error("Name and email are required")
            return
        }
        viewModelScope.launch {
            _state.value = AuthState.Loading
            runCatching {
                firebase.submitAccessRequest(
                    AccessRequest(
                        name      = name.trim(),
                        email     = email.trim().lowercase(),
                        company     = company.trim(),
                        createdAt = Timestamp.now()
                    )
                )
            }.onSuccess {
                _state.value = AuthState.AccessRequestSent
            }.onFailure {
                _state.value = AuthState.Error(it.message ?: "Request failed")
            }
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // ONBOARDING SUBMISSION  (create/recover account → project → workflow → request)
    // ──────────────────────────────────────────────────────────────────────

    fun submitOnboarding(
        firstName: String,
        lastName: String,
        title: String,
        phone: String,
        email: String,
        brandName: String,
        serviceCategory: String,
        projectBrief: String,
        projectDate: String,
        popFileUri: Uri?
    ) {
        viewModelScope.launch {
            _state.value = AuthState.Loading

            val fullName = "$firstName $lastName".trim()
            val cleanEmail = email.trim().lowercase()
            val tempPassword = generateTempPassword()

            // Create the auth account first. If the email is already in use,
            // sign in anonymously and recover the existing client's uid.
            val registered = firebase.createClientAccount(cleanEmail, tempPassword)
            var recoveredClient: AppUser? = null
            val uid = if (registered.isSuccess) {
                registered.getOrThrow()
            } else if (registered.exceptionOrNull()?.message?.contains("already in use", ignoreCase = true) == true) {
                runCatching { firebase.signInAnonymously() }
                recoveredClient = runCatching { firebase.getUserByEmail(cleanEmail) }.getOrNull()
                recoveredClient?.id
                    ?: runCatching { firebase.getClientUidByEmail(cleanEmail) }
                        .getOrElse { err ->
                            _state.value = AuthState.Error(err.message ?: "Could not recover existing account.")
                            return@launch
                        }
            } else {
                _state.value = AuthState.Error(
                    registered.exceptionOrNull()?.message ?: "Account creation failed"
                )
                return@launch
            }

            // A recovered client keeps its profile; a new one gets a pending
            // client profile.
            val clientUser = recoveredClient ?: AppUser(
                id = uid,
                name = fullName,
                email = cleanEmail,
                company = brandName,
                role = UserRole.CLIENT,
                status = UserStatus.PENDING,
                initials       = listOf(firstName, lastName)
                    .mapNotNull { it.firstOrNull()?.toString() }
                    .joinToString("")
            )
            if (recoveredClient == null) {
                runCatching { firebase.createUser(clientUser) }
            }

            // 1. Create the project, from the pre-signup quote if there is one
            val sourceQuote = _preSignupQuote.value
            val projTitle = if (serviceCategory.isNotBlank()) "$brandName#$serviceCategory" else brandName
            val dueDate = sourceQuote?.estimatedDays
                ?.takeIf { it > 0 }
                ?.let {
                    val cal = java.util.Calendar.getInstance()
                    cal.add(java.util.Calendar.DAY_OF_YEAR, it)
                    Timestamp(cal.time)
                }
            val project = Project(
                title = projTitle,
                clientId = uid,
                clientName = fullName,
                status = ProjectStatus.ACTIVE,
                dueLabel = projectDate,
                dueDate = dueDate,
                description      = projectBrief
            )
            val quoteId = sourceQuote?.id
            val projectResult = runCatching {
                if (!quoteId.isNullOrBlank())
                    firebase.createProjectFromQuote(project, quoteId)
                else
                    firebase.createProject(project)
            }
            projectResult.exceptionOrNull()?.let {
                _state.value = AuthState.Error(
                    it.message ?: "This quotation or invoice could not be used."
                )
                return@launch
            }
            val projectId = projectResult.getOrThrow()

            // 2. Further project setup runs in the background
            if (projectId.isNotBlank()) {
                viewModelScope.launch(Dispatchers.IO) {
                    provisionOnboardingWorkspace(fullName, brandName, projectId, projTitle, uid)
                }
            }

            // 3. Find the workflow tasks: from the matching catalogue service,
            //    else a built-in set for website/animation only
            val catKey = serviceCategory.trim().lowercase()
            val catalogMatch = services.value.firstOrNull { svc ->
                val svcTitle = svc.title.trim().lowercase()
                svcTitle.contains(catKey) || catKey.contains(svcTitle)
            }
            val catalogueTemplates = catalogMatch
                ?.taskTemplates
                ?.takeIf { it.isNotEmpty() }
            val predefinedCatTasks = catalogueTemplates
                ?: when (catKey) {
                "website" -> listOf("Requirements & Brief",
                    "Wireframes & Sitemap",
                    "Design Mockups",
                    "Development \u2014 Backend",
                    "Development \u2014 Frontend",
                    "Design Approval",
                    "Final Payment",
                    "Content Upload",
                    "Testing & QA",
                    "Client Review & Approval",
                    "Launch & Delivery"
                )
                "animation" -> listOf(
                    "Script Upload",
                    "Character Design",
                    "Environmental Design",
                    "Animation Stage",
                    "Demo Animation Approval",
                    "Coloring and Lighting",
                    "Final Render",
                    "Compositing",
                    "Approval",
                    "Delivery")
                else -> emptyList()
            }

            if (predefinedCatTasks.isNotEmpty() && projectId.isNotBlank()) {
                val taskList = predefinedCatTasks.mapIndexed { i, taskTitle ->
                    ProjectTask(
                        projectId = projectId,
                        projectTitle = projTitle,
                        clientId = uid,
                        title = taskTitle,
                        status = TaskStatus.TODO,
                        stage     = "studio",
                        sortOrder = i.toLong()
                    )
                }
                runCatching { firebase.createClientTasks(taskList) }
            }

            // 4. Upload the proof of payment, if any, and file the access request

            val popUrl = popFileUri?.let {
                runCatching { firebase.uploadPopFile(uid, it) }.getOrDefault("")
            } ?: ""
            val request = AccessRequest(
                name = fullName,
                email = cleanEmail,
                company = brandName,
                title = title,
                phone = phone,
                serviceCategory = serviceCategory,
                projectBrief = projectBrief,
                projectDate = projectDate,
                userId = uid,
                accountPassword = tempPassword,
                popSubmitted = true,
                popUrl = popUrl,
                createdAt = Timestamp.now()
            )
            runCatching { firebase.submitAccessRequest(request) }
                .onSuccess {
                    prefs.saveSession(uid, "CLIENT")
                    _state.value = AuthState.OnboardingComplete(cleanEmail, projectId, uid, projTitle, fullName)
                    val settings = adminSettings.value
                    maybeEmail(
                        settings.notifyAdminOnSignup,
                        settings.adminEmails,
                        EmailTemplates.newSignup(settings.studioName, fullName, cleanEmail, serviceCategory, projectBrief)
                    )
                }
                .onFailure {
                    _state.value = AuthState.Error(it.message ?: "Submission failed. Please try again.")
                }
        }
    }

    // Ten characters from an alphabet without look-alikes (no I, L, O, i, l, o, 0, 1).
    private fun generateTempPassword(): String {
        val chars = "ABCDEFGHJKMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789@#!"
        // SecureRandom backs each pick, giving 57^10 possible passwords.
        val random = SecureRandom().asKotlinRandom()
        return (1..10).map { chars.random(random) }.joinToString("")
    }

    fun saveAdminFcmToken() {
        // ANDROID_ID can be null, so an empty device id is stored instead.
        val deviceId = Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // The token arrives asynchronously; saving is launched from the success callback.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            viewModelScope.launch {
                firebase.saveAdminToken(token, deviceId)
            }
        }
    }

    fun saveFcmToken(uid: String) {
        val deviceId = Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        viewModelScope.launch {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                viewModelScope.launch { firebase.saveUserFcmToken(uid, token, deviceId) }
            }
        }
    }

    private fun notifyAdminClientLogin(clientName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Push failures are swallowed so a failed admin alert never breaks the client's login.
            runCatching {
                firebase.queueAdminPush(
                    title = "Client logged in",
                    body = "$clientName just opened the app",
                    channelId = NotificationHelper.CHANNEL_MESSAGES,
                    notificationTag = "messages"
                )
            }
        }
    }

    /**
     * Session teardown runs in order: sign out, clear stored session, drop the admin flag, and
     * only then publish Idle, so observers of Idle never see a half-cleared session.
     */
    fun logout() {
        viewModelScope.launch {
            firebase.signOutClient()
            prefs.clearSession()
            FlipportApp.setAdminSession(false)
            _preSignupQuote.value = null
            _activationError.value = null
            _state.value = AuthState.Idle
        }
    }

    // ── Onboarding file uploads ───────────────────────────────────────────────

    // Onboarding file upload: resolves the Drive folders for the project and client,
    // uploads each picked file, saves its record, and reports progress and the final
    // outcome through the upload status flow.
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
                        val projectName = projectTitle.substringBefore(" \u2014").trim().ifBlank { projectTitle }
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

                val contentResolver = getApplication<Application>().contentResolver
                files.forEachIndexed { index, (uri, fileName) ->
                    _uploadStatus.value = OnboardingUploadStatus.Uploading(index + 1, files.size)
                    val mime = contentResolver.getType(uri) ?: "application/octet-stream"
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
                            ext      = ext.lowercase(),
                            sizeMb   = formatFileSize(uploaded.sizeBytes),
                            projectId = projectId,
                            projectTitle = projectTitle,
                            clientId = clientId,
                            clientName = clientName,
                            uploadedBy = clientId,
                            driveFileId = uploaded.fileId,
                            driveViewLink   = uploaded.webViewLink,
                            thumbnailUrl      = "https://drive.google.com/thumbnail?id=${uploaded.fileId}&sz=w400",
                            approvalStatus = FileApprovalStatus.APPROVED,
                            isAdminUpload = false,
                            uploadedAt = Timestamp.now()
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

    fun clearError(keepSession: Boolean = false) {
        _activationError.value = null
        if (!keepSession) {
            _state.value = AuthState.Idle; return
        }
        // Preserve the active session — restore whatever role was logged in
        viewModelScope.launch {
            val savedRole = prefs.loggedInUserRole.first()
            val savedId = prefs.loggedInUserId.first()
            _state.value = when {
                // A CLIENT role with a blank or missing id falls to Idle rather than restoring a
                // session without an id.
                savedRole == "CLIENT" && !savedId.isNullOrBlank() ->
                    AuthState.ClientLoggedIn(savedId)
                savedRole == "ADMIN" -> {
                    val settings = prefs.adminSettings.first()
                    AuthState.AdminLoggedIn(settings)
                }
                else -> AuthState.Idle
            }
        }
    }

    /**
     * Resets every piece of quoted sign-up state together.
     */
    fun cancelQuotedSignup() {
        _quotedEmail.value = ""
        _preSignupQuote.value = null
        _pendingContractText = ""
        _activationError.value = null
        _state.value = AuthState.Idle
    }


    /** Activates the client after payment, then saves the invoice under the client's id. */
    fun activateAndSaveInvoice(clientId: String, invoice: Quote, balanceAmount: Double = 0.0) {
        // Runs on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            // A throw from any step becomes the activation error, even after activation or the
            // invoice is already stored. Earlier steps are not undone.
            try {
                firebase.activateClientAfterPayment(
                    clientId = clientId,
                    quoteAmount = invoice.amount,
                    balanceAmount = balanceAmount,
                    paymentMethod = "",
                    clientEmail = invoice.clientEmail
                )
                // Runs only if activation returned without throwing. The copy stamps the given
                // clientId onto the invoice, replacing whatever id it carried.
                firebase.createQuote(invoice.copy(clientId = clientId))

                // Send emails after the payment has been recorded
                val settings = adminSettings.value
                // Falls back from display name to username to studio name, skipping each blank
                // one.
                val adminName = settings.adminDisplayName.ifBlank { settings.adminUsername.ifBlank { settings.studioName } }
                if (invoice.clientEmail.isNotBlank()) {
                    maybeEmail(
                        settings.notifyClientOnActivation,
                        listOf(invoice.clientEmail),
                        EmailTemplates.accountActivated(settings.studioName, invoice.clientName, adminName)
                    )
                }
                // The admin notice is attempted even when the client has no email. The amount
                // drops decimals, so 1250.4 is sent as "K 1250", and a blank method is shown as
                // "Lenco Pay".
                maybeEmail(
                    settings.notifyAdminOnPayment,
                    settings.adminEmails,
                    EmailTemplates.paymentReceived(
                        studioName  = settings.studioName,
                        clientName  = invoice.clientName,
                        clientEmail = invoice.clientEmail,
                        amount      = "K " + "%.0f".format(invoice.amount),
                        method      = invoice.paymentMethod.ifBlank { "Lenco Pay" }
                    )
                )
            } catch (t: Throwable) {
                // Any failure is reported through the activation error.
                _activationError.value = t.message ?: "Payment recording failed. Please contact support."
            }
        }
    }

    fun activateClientOnly(clientId: String, amountPaid: Double, amountRemaining: Double, clientEmail: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Settings and e-mail follow only if this call returns; a throw jumps straight to
                // the catch below.
                firebase.activateClientAfterPayment(clientId, amountPaid, amountRemaining, "", clientEmail)
                val settings = adminSettings.value
                // Sender name falls back from display name to username to studio name, skipping
                // blank values.
                val adminName = settings.adminDisplayName.ifBlank { settings.adminUsername.ifBlank { settings.studioName } }
                // No activation e-mail when the client has no address
                if (clientEmail.isNotBlank()) {
                    // A failed name lookup must not stop the e-mail, so any error there becomes an
                    // empty client name.
                    val clientName = runCatching { firebase.getUser(clientId)?.name ?: "" }.getOrDefault("")
                    maybeEmail(
                        enabled = settings.notifyClientOnActivation,
                        to = listOf(clientEmail),
                        template = EmailTemplates.accountActivated(settings.studioName, clientName, adminName)
                    )
                }
            } catch (e: Throwable) {
                // Any failure, including from the e-mail step, ends up here; a null message gets a
                // generic text.
                _activationError.value = e.message ?: "Account activation failed. Please contact support."
            }
        }
    }

    fun saveAgreementConsent(clientEmail: String, clientName: String, quoteId: String, contractText: String) {
        // Kept before the save is launched, so it stays set even when the save fails; that failure
        // is swallowed by runCatching.
        _pendingContractText = contractText
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { firebase.saveAgreementConsent(clientEmail, clientName, quoteId, contractText) }
        }
    }

    /** Lets the client into the dashboard. */
    fun proceedToDashboard(clientId: String) {
        _state.value = AuthState.ClientLoggedIn(clientId)
    }
}

sealed class OnboardingUploadStatus {
    object Idle : OnboardingUploadStatus()
    data class Uploading(val current: Int, val total: Int) : OnboardingUploadStatus()
    data class Done(val count: Int) : OnboardingUploadStatus()
    data class Error(val message: String) : OnboardingUploadStatus()
}

data class UploadUiState(
    val isUploading: Boolean = false,
    val successCount: Int = 0,
    val totalCount: Int = 0,
    val error: String? = null,
)

data class AdminUploadState(
    val isUploading: Boolean = false,
    val fileName: String? = null,
    val success: Boolean = false,
    val error: String? = null,
)

data class PendingUpload(
    val localUri: String,
    val clientEmail: String,
    val quoteId: String,
)
