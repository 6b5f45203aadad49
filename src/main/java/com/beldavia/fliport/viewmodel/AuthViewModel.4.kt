package com.beldavia.fliport.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.FlipportApp
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.PreferencesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = PreferencesRepository(application)
    private val firebase = FirebaseRepository()

    // ── Internal state ────────────────────────────────────────────────────────
    private val _state = MutableStateFlow<AuthState>(AuthState.Idle)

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

            // ── Step 0: determine admin list ──────────────────────────────────
            // Only reload the settings when the cached ones hold no admin data yet
            val cachedSettings = adminSettings.value
            val baseSettings = if (cachedSettings.adminEmails.isEmpty() && cachedSettings.adminUsername.isBlank())
                withTimeoutOrNull(5_000) { fetchAdminSettings() } ?: cachedSettings
            else cachedSettings

            // Also fetch the admin email sheet in case the settings aren't fully populated yet
            val sheetEmails = withTimeoutOrNull(4_000) { fetchDriveEmailsForSignIn() } ?: emptyList()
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

            // ── Step 3: manager lookup by email ───────────────────────────────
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

            // ── Step 4: unrecognised email → reject ───────────────────────────
            _state.value = AuthState.Error(
                "$cleanEmail is not an authorised admin or manager account."
            )
        }
    }
}
