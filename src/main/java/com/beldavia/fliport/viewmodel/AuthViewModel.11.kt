package com.beldavia.fliport.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.util.EmailTemplates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

sealed class AuthState {
    data object Idle : AuthState()
    data object Loading : AuthState()
    data class AdminLoggedIn(val isDefaultPassword: Boolean = false) : AuthState()
    data object Authenticating : AuthState()
    data class ClientLoggedIn(val clientId: String) : AuthState()
    data class ClientPendingContract(val quoteId: String) : AuthState()
    data class PendingVerification(val email: String, val clientName: String = "") : AuthState()
    data class UsernameUser(val userId: String) : AuthState()
    data class AgreementReview(
        val clientId: String,
        val clientName: String,
        val quoteId: String,
        val contractText: String,
    ) : AuthState()
    data class Error(val message: String) : AuthState()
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

class AuthViewModel(app: Application) : AndroidViewModel(app) {

    val firebase     = FirebaseRepository()

    private val _state = MutableStateFlow<AuthState>(AuthState.Idle)

    private var _pendingContractText = ""

    private val _activationError = MutableStateFlow<String?>(null)

    fun activateClientOnly(clientId: String, amountPaid: Double, amountRemaining: Double, clientEmail: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Settings and e-mail follow only if this call returns; a throw jumps straight to
                // the catch below.
                firebase.activateClientAfterPayment(clientId, amountPaid, amountRemaining, "", clientEmail)
                val s         = adminSettings.value
                // Sender name falls back from display name to username to studio name, skipping
                // blank values.
                val adminName = s.adminDisplayName.ifBlank { s.adminUsername.ifBlank { s.studioName } }
                // No activation e-mail when the client has no address
                if (clientEmail.isNotBlank()) {
                    // A failed name lookup must not stop the e-mail, so any error there becomes an
                    // empty client name.
                    val clientName = runCatching { firebase.getUser(clientId)?.name ?: "" }.getOrDefault("")
                    maybeEmail(
                        enabled = s.notifyClientOnActivation,
                        to = listOf(clientEmail),
                        template = EmailTemplates.accountActivated(s.studioName, clientName, adminName)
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
