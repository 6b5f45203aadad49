package com.beldavia.fliport.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AccessRequest
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs    = PreferencesRepository(application)
    private val firebase = FirebaseRepository()

    private val _state = MutableStateFlow<AuthState>(AuthState.Idle)
    private val _passwordSaveNonce = MutableStateFlow(0)
    val passwordSaveNonce: StateFlow<Int> = _passwordSaveNonce
    private val _passwordResetNonce = MutableStateFlow(0)
    val passwordResetNonce: StateFlow<Int> = _passwordResetNonce
    fun setPassword(newPassword: String) {
        viewModelScope.launch {
            val clientId = prefs.getLoggedInUserId().first()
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
            val currentClientId = prefs.getLoggedInUserId().first()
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
                        fullName  = name.trim(),
                        email     = email.trim().lowercase(),
                        companyName = company.trim(),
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

}
