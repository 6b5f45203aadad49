package com.beldavia.fliport.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.model.AdminSettings
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val firebase: FirebaseRepository
    private val drive: GoogleDriveRepository
    private val _state: MutableStateFlow<AuthState>
    val adminSettings: StateFlow<AdminSettings>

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

}
