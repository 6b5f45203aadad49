/*
 * Models each step of the sign-in flow as one sealed AuthState value, so a `when` over it can
 * cover every case without an `else`. Singleton objects stand for outcomes with no data, and data
 * classes carry the email, settings, manager or uid that the next screen needs.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.Manager

// ── Auth UI state ─────────────────────────────────────────────────────────────

sealed class AuthState {
    object Idle : AuthState()
    object Loading : AuthState()
    object AdminPassword : AuthState()
    data class Error(val message: String) : AuthState()
    data class QuoteFound(val email: String) : AuthState()
    object NoQuoteFound : AuthState()
    object AccessRequestSent : AuthState()
    object PasswordResetSent : AuthState()
    object PasswordChanged : AuthState()
    data class AdminLoggedIn(val settings: AdminSettings) : AuthState()
    data class ManagerLoggedIn(val manager: Manager) : AuthState()
    data class ClientNeedsPassword(val email: String) : AuthState()
    /**
     * Only email is required; the project and client fields fall back to defaults when not
     * supplied.
     */
    data class OnboardingComplete(
        val email: String,
        val projectId: String = "",
        val clientId: String = "",
        val projectTitle: String = "",
        val clientName: String = ""
    ) : AuthState()
    data class ClientLoggedIn(val uid: String) : AuthState()
    object GuestMode : AuthState()

    // Session modes read by the request-access route.
    val isClientMode: Boolean get() = this is ClientLoggedIn
    val isAdminMode: Boolean get() = this is AdminLoggedIn
}
