package com.beldavia.fliport.ui.auth

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beldavia.fliport.R
import com.beldavia.fliport.data.RememberedAccount
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.viewmodel.AuthState
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

// Top-level helpers of the login screen: small state readers and writers for
// the screen, the Google sign-in result handler, and the routine that starts
// the Google sign-in flow.

private fun authStateOf(state: State<AuthState>): AuthState {
    return state.value
}

private fun adminSettingsOf(adminSettings: State<AdminSettings>): AdminSettings {
    return adminSettings.value
}

private fun rememberedAccountsOf(accountsState: State<List<RememberedAccount>>): List<RememberedAccount> {
    return accountsState.value
}

private fun identityOf(identity: MutableState<String>): String {
    return identity.value
}

private fun setIdentity(identity: MutableState<String>, value: String) {
    identity.value = value
}

private fun passwordOf(password: MutableState<String>): String {
    return password.value
}

private fun setPassword(password: MutableState<String>, value: String) {
    password.value = value
}

private fun showPasswordOf(showPassword: MutableState<Boolean>): Boolean {
    return showPassword.value
}

private fun setShowPassword(showPassword: MutableState<Boolean>, value: Boolean) {
    showPassword.value = value
}

private fun isAdminModeOf(isAdminMode: MutableState<Boolean>): Boolean {
    return isAdminMode.value
}

private fun setAdminMode(isAdminMode: MutableState<Boolean>, value: Boolean) {
    isAdminMode.value = value
}

private fun isManagerModeOf(isManagerMode: MutableState<Boolean>): Boolean {
    return isManagerMode.value
}

private fun setManagerMode(isManagerMode: MutableState<Boolean>, value: Boolean) {
    isManagerMode.value = value
}

private fun adminEmailHintOf(adminEmailHint: MutableState<String>): String {
    return adminEmailHint.value
}

private fun setAdminEmailHint(adminEmailHint: MutableState<String>, value: String) {
    adminEmailHint.value = value
}

private fun isClientPasswordModeOf(isClientPasswordMode: MutableState<Boolean>): Boolean {
    return isClientPasswordMode.value
}

private fun setClientPasswordMode(isClientPasswordMode: MutableState<Boolean>, value: Boolean) {
    isClientPasswordMode.value = value
}

private fun clientEmailOf(clientEmail: MutableState<String>): String {
    return clientEmail.value
}

private fun setClientEmail(clientEmail: MutableState<String>, value: String) {
    clientEmail.value = value
}

private fun checkingOf(checking: MutableState<Boolean>): Boolean {
    return checking.value
}

private fun setChecking(checking: MutableState<Boolean>, value: Boolean) {
    checking.value = value
}

private fun showForgotPasswordOf(showForgotPassword: MutableState<Boolean>): Boolean {
    return showForgotPassword.value
}

private fun setShowForgotPassword(showForgotPassword: MutableState<Boolean>, value: Boolean) {
    showForgotPassword.value = value
}

private fun forgotEmailOf(forgotEmail: MutableState<String>): String {
    return forgotEmail.value
}

private fun setForgotEmail(forgotEmail: MutableState<String>, value: String) {
    forgotEmail.value = value
}

private fun showAllRememberedOf(showAllRemembered: MutableState<Boolean>): Boolean {
    return showAllRemembered.value
}

private fun setShowAllRemembered(showAllRemembered: MutableState<Boolean>, value: Boolean) {
    showAllRemembered.value = value
}

private fun <T> pendingRememberOf(pendingRemember: MutableState<T>): T {
    return pendingRemember.value
}

private fun <T> setPendingRemember(pendingRemember: MutableState<T>, value: T) {
    pendingRemember.value = value
}

private fun justCompletedSignInOf(justCompletedSignIn: MutableState<Boolean>): Boolean {
    return justCompletedSignIn.value
}

private fun setJustCompletedSignIn(justCompletedSignIn: MutableState<Boolean>, value: Boolean) {
    justCompletedSignIn.value = value
}

/**
 * Reads the sign-in result from the returned intent and hands the e-mail, photo URL and ID token
 * to the view model.
 */
internal fun onGoogleResult(
    viewModel: AuthViewModel,
    adminEmailHint: String,
    result: ActivityResult,
    onSignInCompleted: () -> Unit,
) {
    val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
    // A cancelled or failed sign-in throws ApiException here, which becomes a null account, so the
    // photo URL and ID token passed on are null as well.
    val account = runCatching { task.getResult(ApiException::class.java) }.getOrNull()
    // The hint stands in only for an e-mail the returned account lacks. With no account there is
    // no e-mail, and the view model reports the sign-in as cancelled.
    val resolvedEmail = account?.let { it.email ?: adminEmailHint.takeIf { hint -> !hint.isBlank() } }
    // Set only when an account came back, and before the view model is called.
    if (account != null) onSignInCompleted()
    viewModel.handleGoogleAdminSignIn(resolvedEmail, account?.photoUrl?.toString(), account?.idToken)
}

/**
 * Builds a client that requests an ID token, e-mail and profile, and returns its sign-in intent
 * for the caller's launcher.
 */
internal fun googleSignInIntent(context: Context): Intent {
    // requestIdToken uses the web client ID resource. Without it, the returned account carries no
    // ID token.
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(context.getString(R.string.default_web_client_id))
        .requestEmail()
        .requestProfile()
        .build()
    val client = GoogleSignIn.getClient(context, gso)
    // Signing out first clears the cached account, so the chooser is offered again instead of
    // reusing the last one.
    client.signOut()
    return client.signInIntent
}
