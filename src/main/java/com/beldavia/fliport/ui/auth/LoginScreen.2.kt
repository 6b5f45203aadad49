package com.beldavia.fliport.ui.auth

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.data.RememberedAccount
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Signs in with a remembered account: admins and managers continue with Google sign-in,
// clients are logged in directly.
private fun quickSignIn(
    scope: CoroutineScope,
    showAllRemembered: MutableState<Boolean>,
    identity: MutableState<String>,
    checking: MutableState<Boolean>,
    viewModel: AuthViewModel,
    adminEmailHint: MutableState<String>,
    isManagerMode: MutableState<Boolean>,
    isAdminMode: MutableState<Boolean>,
    context: Context,
    googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    account: RememberedAccount,
) {
    showAllRemembered.value = false
    identity.value = account.email
    checking.value = true
    scope.launch {
        val mgr = viewModel.isManagerIdentity(account.email)
        val isAdmin = mgr || viewModel.isAdminOrManagerIdentity(account.email)
        checking.value = false
        if (isAdmin) {
            adminEmailHint.value = account.email
            isManagerMode.value = mgr
            isAdminMode.value = true
            launchGoogleSignIn(context, googleSignInLauncher)
        } else {
            viewModel.forgetAccount(account.email)
            viewModel.loginClient(account.email)
        }
    }
}

private fun onContinue(
    viewModel: AuthViewModel,
    scope: CoroutineScope,
    isClientPasswordMode: Boolean,
    clientEmail: String,
    password: String,
    isAdminMode: MutableState<Boolean>,
    checking: MutableState<Boolean>,
    identity: MutableState<String>,
    adminEmailHint: MutableState<String>,
    isManagerMode: MutableState<Boolean>,
) {
    viewModel.clearError()
    when {
        isClientPasswordMode -> viewModel.loginClientWithPassword(clientEmail, password)
        !isAdminMode.value -> {
            checking.value = true
            scope.launch {
                val mgr = viewModel.isManagerIdentity(identity.value)
                val isAdmin = mgr || viewModel.isAdminOrManagerIdentity(identity.value)
                checking.value = false
                if (isAdmin) {
                    adminEmailHint.value = if (identity.value.contains("@")) identity.value.trim() else ""
                    isManagerMode.value = mgr
                    isAdminMode.value = true
                } else {
                    viewModel.loginClient(identity.value)
                }
            }
        }
    }
}

private fun toStreamableUrl(url: String): String? {
    if (url.isBlank()) return null
    val drivePattern = Regex("drive\\.google\\.com/(?:file/d/|open\\?id=)([a-zA-Z0-9_-]+)")
    drivePattern.find(url)?.let { match ->
        val fileId = match.groupValues[1]
        return "https://drive.google.com/uc?export=download&confirm=1&id=$fileId"
    }
    return url
}

// Text field colours in the app theme.
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = ink,
    unfocusedTextColor = ink,
    focusedContainerColor = surface,
    unfocusedContainerColor = surface,
    focusedBorderColor = orange,
    unfocusedBorderColor = border,
    cursorColor = orange,
)
