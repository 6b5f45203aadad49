package com.beldavia.fliport.viewmodel

import android.app.Application
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.FlipportApp
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    internal val firebase = FirebaseRepository.getInstance(application)
    private val prefs = PreferencesRepository(application)

    private val _state = MutableStateFlow<AuthState>(AuthState.Idle)

    // Ten characters from an alphabet without look-alikes (no I, L, O, i, l, o, 0, 1).
    private fun generateTempPassword(): String {
        val chars = "ABCDEFGHJKMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789@#!"
        // SecureRandom backs each pick, giving 57^10 possible passwords.
        val random = SecureRandom().asKotlinRandom()
        return (1..10).map { chars.random(random) }.joinToString("")
    }

    fun saveAdminFcmToken() {
        // ANDROID_ID can be null, so an empty device id is stored instead.
        val deviceId = Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // The token arrives asynchronously; saving is launched from the success callback.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            viewModelScope.launch {
                firebase.saveAdminToken(token, deviceId)
            }
        }
    }

    fun saveFcmToken(uid: String) {
        val deviceId = Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        viewModelScope.launch {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                viewModelScope.launch { firebase.saveUserFcmToken(uid, token, deviceId) }
            }
        }
    }

    private fun notifyAdminClientLogin(clientName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Push failures are swallowed so a failed admin alert never breaks the client's login.
            runCatching {
                firebase.queueAdminPush(
                    title = "Client logged in",
                    body = "$clientName just opened the app",
                    channelId = "fliport_messages_v2",
                    notificationTag = "messages"
                )
            }
        }
    }

    /**
     * Session teardown runs in order: sign out, clear stored session, drop the admin flag, and
     * only then publish Idle, so observers of Idle never see a half-cleared session.
     */
    fun logout() {
        viewModelScope.launch {
            firebase.signOutClient()
            prefs.clearSession()
            FlipportApp.setAdminSession(false)
            _state.value = AuthState.Idle
        }
    }
}
