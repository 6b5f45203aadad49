package com.beldavia.fliport.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.data.RememberedAccount
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUpdateInfo
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    sealed interface AuthState {
        data object Initializing   : AuthState
        data object Unauthenticated : AuthState
        data class  PendingApproval(val user: User) : AuthState
        data object Authenticated  : AuthState
        data class  QuoteFound(val quoteId: String) : AuthState
        /** Error de validación del registro. */
        data class  SignupError(val message: String) : AuthState
        data class  LoginError(val message: String) : AuthState
        data class  ResetPasswordEmailSent(val email: String) : AuthState
    }

    private val firebase = FirebaseRepository()
    private val prefs    = PreferencesRepository(application)

    private val _state = MutableStateFlow<AuthState>(AuthState.Initializing)
    val state: StateFlow<AuthState> = _state

    private val _passwordSaveNonce = MutableStateFlow(0)
    val passwordSaveNonce: StateFlow<Int> = _passwordSaveNonce
    private val _passwordResetNonce = MutableStateFlow(0)
    val passwordResetNonce: StateFlow<Int> = _passwordResetNonce

    private val _rememberedAccounts = MutableStateFlow<List<RememberedAccount>>(emptyList())
    val rememberedAccounts: StateFlow<List<RememberedAccount>> = _rememberedAccounts
    private val _appUpdateInfo = MutableStateFlow(AppUpdateInfo())
    val appUpdateInfo: StateFlow<AppUpdateInfo> = _appUpdateInfo
    /**
     * Until the stored value loads, 0 is exposed.
     */
    val bypassedUpdateVersionCode: StateFlow<Int> = prefs.bypassedUpdateVersionCode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val uploadStatus: StateFlow<OnboardingUploadStatus> = firebase.observeUploadStatus()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), OnboardingUploadStatus())

    // Activación, Fase 1 — la cotización encontrada por correo, antes de que exista una sesión.
    private val _preSignupQuote = MutableStateFlow<Quote?>(null)
    val preSignupQuote: StateFlow<Quote?> = _preSignupQuote
    private val _quotedEmail = MutableStateFlow("")
    val quotedEmail: StateFlow<String> = _quotedEmail

    val services: StateFlow<List<Service>> = prefsDeviceCatalog()
    private var _pendingContractText: String = ""
    private val _quoteFetching = MutableStateFlow(false)
    val quoteFetching: StateFlow<Boolean> = _quoteFetching
    private val _activationError = MutableStateFlow<String?>(null)
    val activationError: StateFlow<String?> = _activationError

    // Configuración global del admin.
    private val adminSettings: StateFlow<AdminSettings> = prefs.adminSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AdminSettings())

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
                    androidApi = 11,
                    appVersion  = "2.4",
                    userEmail   = userEmail,
                    userRole    = userRole
                )
            }
        }
    }

    fun rememberAccount(email: String, name: String, photoUrl: String) {
        viewModelScope.launch { prefs.saveRememberedAccount(email, name, photoUrl) }
    }

    fun forgetAccount(email: String) {
        viewModelScope.launch { prefs.removeRememberedAccount(email) }
    }


    /**
     * Encola un correo de notificación solo si está habilitado y las notificaciones por correo
     * están activas en la configuración del admin. Si falla la escritura, no interrumpe el flujo.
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
     * Activación, Fase 1 — busca la cotización del cliente por su correo y deja el resultado
     * en [preSignupQuote].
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
     * Inicia el onboarding a partir del correo de la cotización: guarda el correo normalizado,
     * limpia la cotización y el contrato pendientes, pasa a [AuthState.QuoteFound] y lanza la búsqueda.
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
}
