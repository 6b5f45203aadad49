/*
 * Shows a full-screen update prompt and hides an admin bypass behind a long press on the logo. The
 * update half is driven by the downloadState and needsInstallPermission passed in, and its buttons
 * only call back out through onRetry, onGrantPermission and onLaunchInstall. The bypass half is
 * local state: holding the logo runs a timed effect that sets showAdminConfirm, the confirm view
 * starts a Google sign-in through launchAdminConfirmSignIn, and the launcher's result callback
 * passes the email to verifyAdmin before calling onBypass. While showAdminConfirm is true, the
 * confirm view takes the place of the update content rather than sitting over it.
 */
package com.beldavia.fliport.ui.components

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.R
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.util.UpdateDownloadState
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// How long (ms) the logo must be held to reveal the admin bypass confirmation.
private const val BYPASS_HOLD_MS = 10_000L

@Composable
fun UpdateRequiredScreen(
    downloadState: UpdateDownloadState,
    versionName: String,
    needsInstallPermission: Boolean,
    onRetry: () -> Unit,
    onGrantPermission: () -> Unit,
    onLaunchInstall: () -> Unit,
    // Called to confirm admin privileges for the signed-in email. Returns
    // true if that email is authorised.
    verifyAdmin: suspend (String) -> Boolean,
    onBypass: () -> Unit,
) {
    val context = LocalContext.current
    // The scope lives as long as this composition, so if the screen leaves, a pending verifyAdmin
    // call is cancelled and onBypass is not reached.
    val scope = rememberCoroutineScope()

    // holding is set by the logo's press handler, and cleared on release or by the hold effect
    // once the time is up.
    var holding by remember { mutableStateOf(false) }
    // holdProgress runs from 0 to 1 and only drives the logo's fade.
    var holdProgress by remember { mutableFloatStateOf(0f) }
    var showAdminConfirm by remember { mutableStateOf(false) }
    // verifying swaps the sign-in and Cancel buttons for a spinner, and a non-null verifyError is
    // shown under the sign-in button.
    var verifying by remember { mutableStateOf(false) }
    var verifyError by remember { mutableStateOf<String?>(null) }

    // The result callback handles every return from the Google account picker, whether it
    // succeeded or not.
    val googleSignInLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        // getResult throws ApiException when sign-in is cancelled or fails, and runCatching turns
        // that into null, so both cases end in the same message below.
        val account = runCatching { task.getResult(ApiException::class.java) }.getOrNull()
        val email = account?.email
        // A missing or blank email is treated as a cancelled sign-in, and verifyAdmin is never
        // called with it.
        if (email == null || email.isBlank()) {
            verifyError = "Sign-in was cancelled."
            return@rememberLauncherForActivityResult
        }
        // This is set before the coroutine starts so that the spinner replaces the buttons at
        // once, and no second sign-in can be started while the check runs.
        verifying = true
        verifyError = null
        scope.launch {
            // An exception from verifyAdmin counts as not admin, so a failed lookup ends in the
            // "not authorised" message instead of escaping the coroutine.
            val isAdmin = runCatching { verifyAdmin(email) }.getOrDefault(false)
            verifying = false
            if (isAdmin) onBypass()
            else verifyError = "$email is not an authorised admin account."
        }
    }

    // While the logo is held, track progress; after BYPASS_HOLD_MS the admin
    // confirmation is shown. Releasing early resets the progress.
    LaunchedEffect(holding) {
        if (holding) {
            // Progress comes from wall-clock time, not from counting ticks. For example, 2,500 ms
            // elapsed gives 2500 / 10000 = 0.25.
            val startTime = System.currentTimeMillis()
            while (holding) {
                val elapsed = System.currentTimeMillis() - startTime
                holdProgress = (elapsed / BYPASS_HOLD_MS.toFloat()).coerceIn(0f, 1f)
                // Setting holding to false changes this effect's key, so the effect restarts in
                // the else branch and resets holdProgress to 0, which brings the logo back to full
                // opacity behind the confirm view.
                if (elapsed >= BYPASS_HOLD_MS) {
                    showAdminConfirm = true
                    holding = false
                    break
                }
                // This polls every 50 ms, about 200 updates over a full hold. A release changes
                // the key and cancels the coroutine at this delay.
                delay(50)
            }
        } else {
            holdProgress = 0f
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(pageBg),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .fillMaxWidth(0.85f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The alpha fades from 1 to 0.6 over the hold. At a progress of 0.25 it is 1 - 0.25 ×
            // 0.4 = 0.9.
            Image(
                painter = painterResource(R.mipmap.ic_launcher),
                contentDescription = null,
                modifier = Modifier
                    .size(72.dp)
                    .alpha(1f - (holdProgress * 0.4f))
                    .pointerInput(showAdminConfirm) {
                        // The handler is keyed on showAdminConfirm, so it restarts when that flag
                        // changes. While the confirm view is up, the logo ignores presses, and
                        // after Cancel the press handler is installed again.
                        if (showAdminConfirm) return@pointerInput
                        // onPress fires on touch-down. tryAwaitRelease suspends until the finger
                        // lifts or the gesture is cancelled, and clearing holding after it ends
                        // the timed effect early.
                        detectTapGestures(
                            onPress = {
                                holding = true
                                tryAwaitRelease()
                                holding = false
                            },
                        )
                    },
            )

            Spacer(Modifier.height(20.dp))

            if (showAdminConfirm) {
                Text(
                    text = "Confirm Bypass",
                    color = ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Sign in with an admin Google account to skip this update on this device.",
                    color = inkDim,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))

                // While verifying, neither Cancel nor the error text is shown, so the user cannot
                // leave the confirm view until the check finishes.
                if (verifying) {
                    CircularProgressIndicator(color = orange)
                } else {
                    Button(
                        onClick = { launchAdminConfirmSignIn(context, googleSignInLauncher) },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = orange,
                            contentColor = Color.Black,
                        ),
                    ) {
                        Text("Sign in with Google", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    }

                    if (verifyError != null) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = verifyError ?: "",
                            color = error,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }

                    Spacer(Modifier.height(16.dp))

                    // Cancel returns to the update content and clears any old error, so the next
                    // bypass attempt starts with a clean view. holdProgress is already 0 by then.
                    TextButton(onClick = { showAdminConfirm = false; verifyError = null }) {
                        Text("Cancel", color = inkMute, fontSize = 13.sp)
                    }
                }
            } else {
                Text(
                    text = "Update Required",
                    color = ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = if (versionName.isNotBlank())
                        "A new version (v$versionName) is available. Please update to continue."
                    else
                        "A new version is available. Please update to continue.",
                    color = inkDim,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(28.dp))

                // Idle shows only a spinner with no action, so the user can only wait for the
                // state passed in to move on.
                when (downloadState) {
                    is UpdateDownloadState.Idle -> {
                        CircularProgressIndicator(color = orange)
                    }
                    is UpdateDownloadState.Downloading -> {
                        Text(
                            text = "Please wait, a new version is downloading…",
                            color = ink,
                            fontSize = 13.sp,
                        )
                        Spacer(Modifier.height(14.dp))
                        LinearProgressIndicator(
                            progress = { downloadState.progress / 100f },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                                .clip(RoundedCornerShape(4.dp)),
                            color = orange,
                            trackColor = border,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "${downloadState.progress}%",
                            color = inkMute,
                            fontSize = 12.sp,
                        )
                    }
                    is UpdateDownloadState.ReadyToInstall -> {
                        // Once the file is ready, the missing install permission decides whether
                        // the button asks for that permission or starts the install. Both only
                        // call back out, and the permission text says the flow carries on by
                        // itself once access is given.
                        if (needsInstallPermission) {
                            Text(
                                text = "Please allow Brightmoor Studio to install updates, then we'll continue automatically.",
                                color = ink,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                            )
                            Spacer(Modifier.height(16.dp))
                            Button(
                                onClick = onGrantPermission,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = orange,
                                    contentColor = Color.Black,
                                ),
                            ) {
                                Text("Allow Install", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                            }
                        } else {
                            Text(
                                text = "The update is ready to install.",
                                color = ink,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                            )
                            Spacer(Modifier.height(16.dp))
                            Button(
                                onClick = onLaunchInstall,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = orange,
                                    contentColor = Color.Black,
                                ),
                            ) {
                                Text("Install", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                            }
                        }
                    }
                    is UpdateDownloadState.Failed -> {
                        // The failure message is shown as it arrives, and Retry hands control back
                        // to the caller to start again.
                        Text(
                            text = "Update failed: ${downloadState.message}",
                            color = error,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(16.dp))
                        Button(
                            onClick = onRetry,
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = orange,
                                contentColor = Color.Black,
                            ),
                        ) {
                            Text("Retry", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Signs out first so that a fresh Google account picker is shown even if a
 * Google session is already signed in on the device.
 */
private fun launchAdminConfirmSignIn(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // requestEmail is what fills in the account email that the result callback needs. Without it,
    // the sign-in would end in the cancelled message.
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .build()
    val client = GoogleSignIn.getClient(context, gso)
    // The complete listener runs whether sign-out succeeded or failed, so the picker is launched
    // in both cases, and only after the sign-out has finished.
    client.signOut().addOnCompleteListener {
        launcher.launch(client.signInIntent)
    }
}
