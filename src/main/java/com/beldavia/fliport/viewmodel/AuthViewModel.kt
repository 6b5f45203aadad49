package com.beldavia.fliport.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.FlipportApp
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.data.RememberedAccount
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUpdateInfo
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.Service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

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
    val adminSettings: StateFlow<AdminSettings> = combine(
        prefs.driveSettings,
        firebase.adminSettingsFlow()
    ) { drive, firestore ->
        AdminSettings(
            googleDriveUrl      = drive[0],
            googleDriveUser     = drive[1],
            googleDrivePassword = drive[2],
            whatsappNumber      = firestore?.get("whatsapp")?.let { WhatsAppNumber.fromFirestoreString(it) } ?: WhatsAppNumber(),
            adminEmails         = firestore?.get("admin_emails")?.split("\n")?.filter { it.isNotBlank() } ?: emptyList(),
            skipSignupConfirmation = firestore?.get("skip_signup_confirmation")?.toBoolean() ?: false
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AdminSettings())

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

}
