package com.beldavia.fliport.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.util.EmailTemplates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = PreferencesRepository(application)
    private val firebase = FirebaseRepository()

    private val _state = MutableStateFlow<AuthState>(AuthState.Idle)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    // Quote held while a quoted sign-up is in progress
    private val _preSignupQuote = MutableStateFlow<Quote?>(null)

    private val _quotedEmail = MutableStateFlow("")

    /**
     * Eagerly started, so the value read during activation is the latest emission, or the default
     * AdminSettings() before the first one.
     */
    val adminSettings: StateFlow<AdminSettings> = prefs.adminSettings
        .stateIn(viewModelScope, SharingStarted.Eagerly, AdminSettings())

    private var _pendingContractText: String = ""
    private val _activationError = MutableStateFlow<String?>(null)

    fun logout(context: android.content.Context) {
        prefs.logout()
        firebase.signOut()
        _preSignupQuote.value = null
        _activationError.value = null
        _state.value = AuthState.LoggedOut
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
                    val s = prefs.adminSettings.first()
                    AuthState.AdminLoggedIn(s)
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
                val a = adminSettings.value
                // Falls back from display name to username to studio name, skipping each blank
                // one.
                val adminName = a.adminDisplayName.ifBlank { a.adminUsername.ifBlank { a.studioName } }
                if (invoice.clientEmail.isNotBlank()) {
                    maybeEmail(
                        a.notifyClientOnActivation,
                        listOf(invoice.clientEmail),
                        EmailTemplates.accountActivated(a.studioName, invoice.clientName, adminName)
                    )
                }
                // The admin notice is attempted even when the client has no email. The amount
                // drops decimals, so 1250.4 is sent as "K 1250", and a blank method is shown as
                // "Lenco Pay".
                maybeEmail(
                    a.notifyAdminOnPayment,
                    a.adminEmails,
                    EmailTemplates.paymentReceived(
                        studioName  = a.studioName,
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

}
