/*
 * Renders the client settings page: a password card that saves or resets the password through
 * AuthViewModel, and a switch that stores whether media opens inside the app. Auth state, two
 * nonce counters and the current user are collected as Compose state, and each recomposition
 * derives the loading, error, mismatch and save-enabled flags from them. A rising save nonce
 * clears the fields and opens a logout dialog, while a rising reset nonce shows a reset notice. A
 * positive remaining amount forces the media switch on and disables it.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.isInAppMediaEnabled
import com.beldavia.fliport.ui.components.setInAppMediaEnabled
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.viewmodel.AuthState
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

/**
 * onBack is only handed to the top bar as its back action; nothing else in the screen navigates
 * away.
 */
@Composable
fun ClientSettingsScreen(
    authViewModel: AuthViewModel,
    clientViewModel: ClientViewModel,
    onBack: () -> Unit
) {
    val state by authViewModel.state.collectAsState()
    val passwordSaveNonce by authViewModel.passwordSaveNonce.collectAsState()
    val passwordResetNonce by authViewModel.passwordResetNonce.collectAsState()
    // Loading disables Save and swaps its label to "Saving…", and an Error state supplies the
    // message shown under the fields; any other state gives false and null.
    val isLoading = state is AuthState.Loading
    val errorMsg = (state as? AuthState.Error)?.message

    // These flags use plain remember, so they persist across recompositions but start over
    // whenever the screen leaves and re-enters composition.
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var showNew by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    var passwordChanged by remember { mutableStateOf(false) }
    var showLogoutPrompt by remember { mutableStateOf(false) }
    var showResetConfirm by remember { mutableStateOf(false) }
    var passwordReset by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val currentUser by clientViewModel.currentUser.collectAsState()
    // A null user or null amount counts as 0.0, so there is no balance; for example 0.0 gives
    // false and 12.5 gives true.
    val hasBalance = (currentUser?.amountRemaining ?: 0.0) > 0.0

    // A mismatch is reported only once the confirm field has text: new "abc123" with an empty
    // confirm is no mismatch, while a confirm of "abc12" is.
    val mismatch = confirmPassword.isNotBlank() && newPassword != confirmPassword
    // Saving needs at least six characters, no mismatch and no request in flight; "abc12" keeps
    // Save disabled, while "abc123" enables it even when the confirm field is still blank.
    val canSave = newPassword.length >= 6 && !mismatch && !isLoading

    // Here we use the nonce changes to detect successful save and trigger logout prompt
    LaunchedEffect(passwordSaveNonce) {
        // Values of zero or less do nothing. Because a LaunchedEffect also runs when the screen
        // first enters composition, a counter that is already above zero at that point sets these
        // flags again.
        if (passwordSaveNonce > 0) {
            passwordChanged = true
            // Clearing the reset flag keeps only one status line, "Password updated", visible
            // after a save.
            passwordReset = false
            showLogoutPrompt = true
            newPassword = ""
            confirmPassword = ""
        }
    }

    // Here we detect password reset success to show confirmation
    LaunchedEffect(passwordResetNonce) {
        // The same guard as the save effect applies here, and passwordChanged is cleared so the
        // two notices never show together.
        if (passwordResetNonce > 0) {
            passwordReset = true
            passwordChanged = false
        }
    }

    // Confirming logs out through authViewModel.logout(), while dismissing only hides the dialog;
    // the fields were already cleared when the save nonce rose.
    if (showLogoutPrompt) {
        AlertDialog(
            onDismissRequest = { showLogoutPrompt = false },
            confirmButton = {
                Button(
                    onClick = {
                        showLogoutPrompt = false
                        authViewModel.logout()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = orange, contentColor = Color.Black
                    )
                ) { Text("Log out") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutPrompt = false }) { Text("Not now") } },
            title = { Text("Log out now?", fontWeight = FontWeight.Bold) },
            text = { Text("Log out to confirm the change and start fresh?") },
            shape = RoundedCornerShape(20.dp), containerColor = Color.White
        )
    }

    // The reset is requested only after this confirmation, and its success comes back through
    // passwordResetNonce rather than from this call.
    if (showResetConfirm) {
        AlertDialog(
            onDismissRequest = { showResetConfirm = false },
            confirmButton = {
                Button(
                    onClick = { showResetConfirm = false; authViewModel.resetPassword() },
                    colors = ButtonDefaults.buttonColors(containerColor = error, contentColor = Color.White)
                ) { Text("Reset") }
            },
            dismissButton = {
                TextButton(onClick = { showResetConfirm = false }) { Text("Cancel") } },
            title = { Text("Reset forgotten password?", fontWeight = FontWeight.Bold) },
            text  = { Text("This will log you out and clear your password from this device.\n\nYou'll need to set your own password again on next login.") },
            shape = RoundedCornerShape(20.dp), containerColor = Color.White
        )
    }

    // The Scaffold padding is applied before the scroll modifier, so content scrolls beneath the
    // top bar's inset; the inner 20.dp padding then spaces the content from the edges.
    Scaffold(
        topBar = { FlipportTopBar("Settings", onBack) },
        containerColor = pageBg
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {

            // ── Password ──
            Text("SECURITY", color = inkMute, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape    = RoundedCornerShape(18.dp),
                color    = Color.White
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Typing in either field hides the "Password updated" notice but leaves the
                    // "Password reset" notice as it is.
                    OutlinedTextField(
                        value = newPassword,
                        onValueChange = { newPassword = it; passwordChanged = false },
                        label = { Text("New password") },
                        singleLine = true,
                        visualTransformation = if (showNew) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            TextButton(onClick = { showNew = !showNew }) { Text(if (showNew) "Hide" else "Show") }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it; passwordChanged = false },
                        label = { Text("Confirm password") },
                        singleLine = true,
                        isError = mismatch,
                        visualTransformation = if (showConfirm) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            TextButton(onClick = { showConfirm = !showConfirm }) { Text(if (showConfirm) "Hide" else "Show") }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The mismatch line is local validation, and the error line below it comes
                    // from the auth state, so both can appear at once.
                    if (mismatch) {
                        Text("Passwords don't match", color = error, fontSize = 12.sp)
                    }
                    if (errorMsg != null) {
                        Text(errorMsg, color = error, fontSize = 12.sp)
                    }
                    // passwordChanged is set only by the save-nonce effect, not by this button, so
                    // the notice waits until the view model reports success.
                    if (passwordChanged) {
                        Text("Password updated", color = inkMute, fontSize = 12.sp)
                    }
                    if (passwordReset) {
                        Text("Password reset", color = inkMute, fontSize = 12.sp)
                    }
                    // Only the new password is passed on; the confirm field serves purely as local
                    // validation.
                    Button(
                        onClick = { authViewModel.setPassword(newPassword) },
                        enabled = canSave,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = orange, contentColor = Color.Black
                        )
                    ) { Text(if (isLoading) "Saving…" else "Save password") }
                    // This opens the confirmation dialog instead of resetting right away.
                    TextButton(onClick = { showResetConfirm = true }) { Text("Forgot password?") }
                }
            }

            // ── In-app media viewer toggle section ──────────────────────
            var useInApp by remember { mutableStateOf(isInAppMediaEnabled(context)) }
            // An outstanding balance keeps media in the in-app viewer
            LaunchedEffect(hasBalance) {
                // The effect is keyed on hasBalance, so it runs on entry and on every change. It
                // only ever switches the viewer on, and when the balance clears, the stored
                // setting stays true until the user changes it.
                if (hasBalance && !useInApp) {
                    useInApp = true
                    setInAppMediaEnabled(context, true)
                }
            }
            Text("MEDIA VIEWER", color = inkMute, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)

            // The grey background shows that the card is locked while a balance exists.
            Surface(modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = if (hasBalance) Color(0xFFF9F9F9) else Color.White) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Open media in app", fontWeight = FontWeight.SemiBold)
                        Text(
                            if (hasBalance) "Required while a balance is outstanding"
                            else "View photos and videos inside the app",
                            color = inkMute, fontSize = 12.sp
                        )
                    }
                    // Each change writes both the local state and the stored setting so the two
                    // stay in step; the switch is disabled whenever a balance forces it on.
                    Switch(
                        checked = useInApp,
                        enabled = !hasBalance,
                        onCheckedChange = {
                            useInApp = it
                            setInAppMediaEnabled(context, it)
                        }
                    )
                }
            }
        }
    }
}
