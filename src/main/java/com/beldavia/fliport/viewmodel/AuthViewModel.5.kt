package com.beldavia.fliport.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.BuildConfig
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.UserStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

sealed class AuthState {
    object Idle         : AuthState()
    object Loading      : AuthState()
    object PinSent      : AuthState()
    object MagicLinkSent: AuthState()
    object AdminPassword: AuthState()
    object SetupNeeded  : AuthState()   // first-run: admin needs to create password
    object NoQuoteFound : AuthState()   // client email not in system
    object PasswordResetSent : AuthState()   // password reset email sent
    data class ClientNeedsPassword(val email: String) : AuthState()
    data class AdminLoggedIn(val uid: String)  : AuthState()
    data class ClientLoggedIn(val uid: String) : AuthState()
    data class QuoteFound(val email: String)   : AuthState()
    data class Error(val msg: String)          : AuthState()
}

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs    = PreferencesRepository(application)
    private val firebase = FirebaseRepository()

    private val _state = MutableStateFlow<AuthState>(AuthState.Idle)
    val state: StateFlow<AuthState> = _state

    // Holds the pre-signup quote for a client that does not yet have an account
    private val _preSignupQuote = MutableStateFlow<com.beldavia.fliport.model.Quote?>(null)
    val preSignupQuote: StateFlow<com.beldavia.fliport.model.Quote?> = _preSignupQuote

    // Holds the email that is currently being quoted
    private val _quotedEmail = MutableStateFlow<String?>(null)
    val quotedEmail: StateFlow<String?> = _quotedEmail

    // Holds the ID of the quote that was just approved
    private val _approvedQuoteId = MutableStateFlow<String?>(null)
    val approvedQuoteId: StateFlow<String?> = _approvedQuoteId

    // Holds IDs of quotes that arrived after the client signed in
    private val _postSignInQuoteIds = MutableStateFlow<List<String>>(emptyList())
    val postSignInQuoteIds: StateFlow<List<String>> = _postSignInQuoteIds

    private val adminEmail: String              get() = BuildConfig.ADMIN_EMAIL.lowercase()
    private val adminFirebasePassword: String   get() = BuildConfig.ADMIN_FIREBASE_PASSWORD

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
                _state.value = AuthState.AdminLoggedIn(TEMP_UID)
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
                                        firebase.deleteBabyBellFolder()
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
                    _state.value = AuthState.AdminLoggedIn(BuildConfig.ADMIN_UID)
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
}
