package com.beldavia.fliport.ui.auth

/**
 * Ready always carries both HTML and reference; Error carries its message; the others carry nothing.
 */
internal sealed class SignupPayState {
    object Idle : SignupPayState()
    object Loading : SignupPayState()
    data class Ready(val html: String, val reference: String) : SignupPayState()
    object Paid : SignupPayState()
    data class Error(val msg: String) : SignupPayState()
}
