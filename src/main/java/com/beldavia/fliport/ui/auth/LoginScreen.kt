/*
 * Renders the sign-in screen: a header showing either a configured image or a muted looping video,
 * above a sheet holding the email, password and Google sign-in controls. Entering an email and
 * pressing Continue asks the view model whether it belongs to a manager or an admin, which opens
 * the Google or password step; any other email goes to loginClient. The view model's AuthState
 * then drives a LaunchedEffect that navigates, opens the client password step, or first asks
 * whether to remember the account. Remembered accounts allow a one-tap sign-in, and the picker and
 * the top-level helpers share the screen's MutableState holders. toStreamableUrl turns a Google
 * Drive share link into a direct download URL for the video player.
 */
package com.beldavia.fliport.ui.auth

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.compose.ui.viewinterop.AndroidView
import com.beldavia.fliport.R
import com.beldavia.fliport.data.RememberedAccount
import com.beldavia.fliport.model.Manager
import com.beldavia.fliport.ui.components.ProfileAvatar
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.loginDark
import com.beldavia.fliport.ui.theme.loginDarkRaised
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.ui.theme.surfaceAlt
import com.beldavia.fliport.viewmodel.AuthState
import com.beldavia.fliport.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Main Login Screen ─────────────────────────────────────────────────────────

@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onAdminLoggedIn: () -> Unit,
    onClientLoggedIn: (uid: String) -> Unit,
    onRequestAccess: () -> Unit,
    onGuestMode: () -> Unit = {},
    onManagerLoggedIn: (Manager) -> Unit = {},
) {
    // Holds the info needed to show the "Remember this account?" prompt after a
    // fresh sign-in. `proceed` is the navigation step to run once they've answered
    // (Remember or Not now).
    class PendingRemember(
        val email: String,
        val name: String,
        val photoUrl: String?,
        val proceed: (() -> Unit)?,
    )

    // Every new state value recomposes the screen and restarts the LaunchedEffect keyed on it.
    // Emitting an equal value again starts nothing, so a navigation branch runs once per distinct
    // state.
    val state by viewModel.state.collectAsState()
    val adminSettings by viewModel.adminSettings.collectAsState()
    // The State object is kept as well as the delegate on the next line, because the picker dialog
    // is given the State itself and reads the list through it.
    val rememberedAccountsState = viewModel.rememberedAccounts.collectAsState()
    val rememberedAccounts by rememberedAccountsState
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // With no keys, the package lookup runs once while this composable stays in composition. Any
    // exception, or a null versionName, shows the literal "2.1" instead.
    val versionName = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "2.1"
        } catch (e: Exception) { "2.1" }
    }
    // Keyed on the setting, so the URL is rewritten only when loginVideoUrl changes. A blank
    // setting gives null, and then no player is built.
    val streamUrl = remember(adminSettings.loginVideoUrl) { toStreamableUrl(adminSettings.loginVideoUrl) }
    // Trimming makes a whitespace-only setting count as blank, so the video header is used in that
    // case.
    val loginImageUrl = adminSettings.loginImageUrl.trim()

    // Form state
    val identityState = remember { mutableStateOf("") }
    // Each holder-plus-delegate pair lets this function use the value by name and also hand the
    // same MutableState to RememberedAccountsPicker, so changes made in the picker show up here.
    var identity by identityState
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    val isAdminModeState = remember { mutableStateOf(false) }
    var isAdminMode by isAdminModeState
    val isManagerModeState = remember { mutableStateOf(false) }
    var isManagerMode by isManagerModeState
    val adminEmailHintState = remember { mutableStateOf("") }
    var adminEmailHint by adminEmailHintState
    // Set only when the view model reports ClientNeedsPassword. It swaps the email field for a
    // password field bound to clientEmail.
    var isClientPasswordMode by remember { mutableStateOf(false) }
    var clientEmail by remember { mutableStateOf("") }
    // True while an account lookup or sign-in is in progress.
    val checkingState = remember { mutableStateOf(false) }
    var checking by checkingState
    var showForgotPassword by remember { mutableStateOf(false) }
    var forgotEmail by remember { mutableStateOf("") }
    val showAllRememberedState = remember { mutableStateOf(false) }
    var showAllRemembered by showAllRememberedState
    // Set after a fresh sign-in when the account isn't remembered yet —
    // triggers the "Remember this account?" prompt.
    var pendingRemember by remember { mutableStateOf<PendingRemember?>(null) }
    // Set only through the callback handed to onGoogleResult. The AdminLoggedIn and
    // ManagerLoggedIn branches use it to offer the remember prompt only after a Google sign-in
    // from this screen. A password admin login through adminLogin never sets it, so that path
    // navigates at once.
    var justCompletedSignIn by remember { mutableStateOf(false) }
    // Google sign-in launcher
    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onGoogleResult(viewModel, adminEmailHint, result) { justCompletedSignIn = true }
    }

    // Continue button: password sign-in, or look up which kind of account the email belongs to.
    fun onContinue() {
        // The password step comes first and signs in with clientEmail, the address captured from
        // ClientNeedsPassword, not the text in the email field.
        if (isClientPasswordMode) {
            viewModel.loginClientWithPassword(clientEmail, password)
            return
        }
        // In admin mode the Continue button is not composed at all; this return covers any other
        // caller.
        if (isAdminMode) return
        val email = identity.trim()
        // Set before the coroutine starts, so isLoading turns on at once: the fields disable and
        // the button shows the spinner while the checks suspend.
        checking = true
        coroutineScope.launch {
            // The manager check runs first, so an address that passes both checks ends up in
            // manager mode. Manager mode also sets isAdminMode because it reuses the admin UI with
            // the password controls hidden.
            when {
                viewModel.isManagerIdentity(email) -> {
                    adminEmailHint = email
                    isManagerMode = true
                    isAdminMode = true
                }
                viewModel.isAdminIdentity(email) -> {
                    adminEmailHint = email
                    isAdminMode = true
                }
                else -> viewModel.loginClient(email)
            }
            // Cleared after any branch. On the client path, the view model's own Loading state
            // then drives isLoading.
            checking = false
        }
    }

    // One-tap sign-in with a remembered account.
    fun quickSignIn(account: RememberedAccount) {
        // Everything runs inside the coroutine, so the picker closes and the email field fills
        // only once the coroutine starts. Admins and managers go straight to Google sign-in; other
        // accounts go to loginClient.
        coroutineScope.launch {
            showAllRemembered = false
            identity = account.email
            checking = true
            val isManager = viewModel.isManagerIdentity(account.email)
            // Managers count as admins here; the short-circuit skips the admin lookup when the
            // manager check already passed.
            val isAdmin = isManager || viewModel.isAdminIdentity(account.email)
            checking = false
            if (isAdmin) {
                adminEmailHint = account.email
                isManagerMode = isManager
                isAdminMode = true
                // The hint is set before the launch. The launcher callback passes adminEmailHint
                // to onGoogleResult when the result comes back.
                googleSignInLauncher.launch(googleSignInIntent(context))
            } else {
                viewModel.loginClient(account.email)
            }
        }
    }

    // Handle navigation states
    LaunchedEffect(state) {
        // Each branch reacts to one state. The navigation callbacks run inside this effect, so
        // they fire once for each distinct state value.
        when (val s = state) {
            is AuthState.AdminLoggedIn -> {
                // The state did not come from a Google sign-in started here, for example a session
                // that was already signed in, so navigation happens with no prompt.
                if (!justCompletedSignIn) {
                    onAdminLoggedIn()
                } else {
                    // The flag is reset before anything else, so a later AdminLoggedIn value does
                    // not prompt again.
                    justCompletedSignIn = false
                    // Uses the email typed or remembered for this sign-in, falling back to the
                    // first configured admin email. If neither exists, there is nothing to
                    // remember and navigation proceeds.
                    val email = adminEmailHint.ifBlank { s.settings.adminEmails.firstOrNull() ?: "" }
                    if (email.isBlank()) {
                        onAdminLoggedIn()
                    } else {
                        // Falls back from the display name to the username to "Admin". For
                        // example, a blank display name with username "jo" gives "jo".
                        val name = s.settings.adminDisplayName.ifBlank { s.settings.adminUsername }.ifBlank { "Admin" }
                        // An account already remembered (the email compared ignoring case) is
                        // saved again with the current name and photo, and navigation follows at
                        // once. Otherwise the navigation callback is stored as proceed, and it
                        // waits until the prompt is answered.
                        if (rememberedAccounts.any { it.email.equals(email, ignoreCase = true) }) {
                            viewModel.rememberAccount(email, name, s.settings.adminPhotoUrl)
                            onAdminLoggedIn()
                        } else {
                            pendingRemember = PendingRemember(email, name, s.settings.adminPhotoUrl, onAdminLoggedIn)
                        }
                    }
                }
            }
            is AuthState.ManagerLoggedIn -> {
                // This mirrors the admin branch, using the Manager carried in the state instead of
                // the admin settings.
                if (!justCompletedSignIn) {
                    onManagerLoggedIn(s.manager)
                } else {
                    justCompletedSignIn = false
                    val manager = s.manager
                    // A manager with a blank name is shown and remembered by email.
                    val name = manager.name.ifBlank { manager.email }
                    if (rememberedAccounts.any { it.email.equals(manager.email, ignoreCase = true) }) {
                        viewModel.rememberAccount(manager.email, name, manager.photoUrl)
                        onManagerLoggedIn(manager)
                    } else {
                        // The lambda captures this manager, so the prompt proceeds with the same
                        // object even if the state changes before it is answered.
                        pendingRemember = PendingRemember(manager.email, name, manager.photoUrl) { onManagerLoggedIn(manager) }
                    }
                }
            }
            is AuthState.ClientLoggedIn -> onClientLoggedIn(s.uid)
            is AuthState.ClientNeedsPassword -> {
                // clientEmail is captured here because the email field is hidden in password mode
                // and onContinue signs in with this value.
                clientEmail = s.email
                isClientPasswordMode = true
            }
            is AuthState.QuoteFound -> onRequestAccess()
            is AuthState.GuestMode -> onGuestMode()
            else -> {}
        }
    }

    // Loading while the view model works or an account lookup runs
    val isLoading = state is AuthState.Loading || checking
    // These three values are read from the current state only, so they change whenever the state
    // moves on, for example after clearError.
    val errorMsg = (state as? AuthState.Error)?.message
    val resetSent = state is AuthState.PasswordResetSent
    val noQuoteFound = state is AuthState.NoQuoteFound

    // "Remember this account?" prompt, shown just after a fresh sign-in.
    pendingRemember?.let { pending ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.rememberAccount(pending.email, pending.name, pending.photoUrl)
                        val p = pendingRemember
                        pendingRemember = null
                        p?.proceed?.invoke()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = orange),
                ) { Text("Remember") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.forgetAccount(pending.email); val p = pendingRemember; pendingRemember = null; p?.proceed?.invoke() }) { Text("Not now") }
            },
            title = { Text("Remember this account?") },
            text = {
                Text("You can sign back in as ${pending.email} with one tap next time, no need to retype your email. Only saved on this device.", color = inkDim, fontSize = 13.sp, lineHeight = 19.sp)
            },
            containerColor = surface,
        )
    }

    // "View all accounts" picker.
    if (showAllRemembered) {
        // Tapping outside the dialog only closes it; no sign-in starts.
        Dialog(onDismissRequest = { showAllRemembered = false }) {
            Surface(shape = RoundedCornerShape(20.dp), color = surface) {
                // The picker is given the shared holders and returns a composable that is called
                // straight away with the trailing (). Whatever it writes to those holders is what
                // this screen then shows.
                RememberedAccountsPicker(
                    rememberedAccountsState, coroutineScope, viewModel, context, googleSignInLauncher, showAllRememberedState,
                    identityState, checkingState, adminEmailHintState, isManagerModeState, isAdminModeState,
                )()
            }
        }
    }

    // The header box is weighted, so it takes whatever height the form sheet below leaves free.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(loginDark)
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(loginDark, loginDarkRaised))),
            contentAlignment = Alignment.Center,
        ) {
            // A configured image takes priority; the video branch below is composed only when
            // there is no image.
            if (loginImageUrl.isNotBlank()) {
                coil.compose.AsyncImage(
                    model = loginImageUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                )
                // Drawn above the image and below the logo column.
                Box(Modifier.fillMaxSize().background(Color(0x99000000)))
            }
            if (loginImageUrl.isBlank() && streamUrl != null) {
                // Keyed on the URL, so a changed URL builds a new player. It is muted, loops,
                // starts as soon as it is ready, and prepare() begins loading straight away.
                val exoPlayer = remember(streamUrl) {
                    ExoPlayer.Builder(context).build().apply {
                        setMediaItem(MediaItem.fromUri(streamUrl))
                        repeatMode = Player.REPEAT_MODE_ALL
                        volume = 0f
                        playWhenReady = true
                        prepare()
                    }
                }
                // Releases the player when the URL key changes or the header leaves composition.
                // Without this, a replaced player would keep its decoder and network resources.
                DisposableEffect(exoPlayer) {
                    onDispose { exoPlayer.release() }
                }
                // PlayerView is a classic Android view, so it is hosted through AndroidView.
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            player = exoPlayer
                            // No playback controls; the zoom mode fills the box and crops the
                            // video to keep its aspect ratio.
                            useController = false
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            setBackgroundColor(android.graphics.Color.TRANSPARENT)
                        }
                    },
                    // The factory runs once per view, so a player built for a changed URL is
                    // attached here.
                    update = { it.player = exoPlayer },
                    modifier = Modifier.fillMaxSize()
                )
                // Overlay drawn above the video, matching the one on the image.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0x99000000))
                )
            }
            // Declared last inside the Box, so it draws on top of the image or video.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The logo is shown at a fixed 160 dp, with a content description for
                // accessibility.
                Image(painterResource(R.drawable.ic_beldavia_logo_new), "Brightlane Logo", Modifier.size(160.dp))
                Text(
                    "Version $versionName",
                    color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp, fontWeight = FontWeight.Medium,
                )
            }
        }
        // The form sheet has rounded top corners only, so it reads as a panel rising from below
        // the header.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            color = surface,
        ) {
            // Main content
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp, vertical = 28.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Header
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Manager is checked before admin because manager mode also sets isAdminMode.
                    Text(
                        when {
                            isManagerMode -> "Management Account"
                            isAdminMode -> "Admin Sign In"
                            isClientPasswordMode -> "Welcome back"
                            else -> "Welcome back"
                        },
                        color = ink, fontSize = 22.sp, fontWeight = FontWeight.Black,
                        letterSpacing = (-0.3).sp,
                    )
                    // The no-quote message appears only in the plain email step, and only while
                    // the state is NoQuoteFound.
                    Text(
                        text = when {
                            isManagerMode -> "You're logging into a management account — kindly press Continue to log in with your Google account."
                            isAdminMode -> "Sign in with your authorised Google account to continue."
                            isClientPasswordMode -> "Enter your password to sign in as $clientEmail"
                            else -> if (noQuoteFound)
                                "We couldn't find a quotation for that email."
                            else
                                "Enter your email — we'll find your account."
                        },
                        color = inkDim, fontSize = 13.sp,
                    )
                }

                // "Continue as <most recent>" shortcut, shown while the email field
                // is empty and no admin or password step is open.
                if (!isAdminMode && !isClientPasswordMode && identity.isBlank() && rememberedAccounts.isNotEmpty()) {
                    // The first element of the view model's list is the one offered; the list
                    // order decides which account that is.
                    val mostRecent = rememberedAccounts.first()
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(surfaceAlt)
                            .clickable { quickSignIn(mostRecent) }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The name falls back to the email, and the same fallback is used for the
                        // label below.
                        ProfileAvatar(mostRecent.name.ifBlank { mostRecent.email }, mostRecent.email, mostRecent.photoUrl, 38)
                        Column(Modifier.weight(1f)) {
                            Text("Continue as", color = inkMute, fontSize = 11.sp)
                            Text(mostRecent.name.ifBlank { mostRecent.email }, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The picker button appears only when there is more than one account; with
                        // just one, this row already covers it.
                        if (rememberedAccounts.size > 1) {
                            IconButton(onClick = { showAllRemembered = true }, modifier = Modifier.size(32.dp)) { Text("🔍") }
                        }
                        // Forgets this account. When the list becomes empty, the collected state
                        // hides the row.
                        IconButton(onClick = { viewModel.forgetAccount(mostRecent.email) }, modifier = Modifier.size(32.dp)) { Text("✕") }
                    }
                }

                // Status messages
                AnimatedVisibility(visible = resetSent) {
                    // Shown while the state is PasswordResetSent, which the forgot-password dialog
                    // leads to.
                    Text("Password reset link sent — check your inbox.", color = inkDim, fontSize = 13.sp)
                }
                // The text keeps the last message while it fades out; the empty fallback only
                // applies once errorMsg is null.
                AnimatedVisibility(visible = errorMsg != null) {
                    Text(errorMsg ?: "", color = orange, fontSize = 13.sp)
                }
                // Email / username entry
                if (!isClientPasswordMode) {
                    // Editing the email while in admin mode drops back to the lookup step and
                    // clears the password, so the new address must go through Continue again.
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The label appears only in the admin step; the plain email step relies on
                        // the placeholder.
                        if (isAdminMode) { Text("Username", color = inkDim, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                        OutlinedTextField(
                            value = identity,
                            onValueChange = {
                                identity = it
                                if (isAdminMode) { isAdminMode = false; isManagerMode = false; password = ""; viewModel.clearError() }
                                if (noQuoteFound) viewModel.clearError()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isLoading,
                            placeholder = { Text("Email") },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = fieldColors(),
                        )
                    }
                }
                // Client password mode, and the admin's password (an admin may also use Google)
                AnimatedVisibility(
                    visible = isClientPasswordMode || (isAdminMode && !isManagerMode),
                    enter = fadeIn() + slideInVertically { it / 2 },
                ) {
                    // One field serves both the client password step and the admin password.
                    // Managers never see it and sign in only with Google. Every edit also clears
                    // any shown error.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it; viewModel.clearError() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading,
                        label = { Text("Password") },
                        trailingIcon = {
                            TextButton(onClick = { showPassword = !showPassword }) { Text(if (showPassword) "Hide" else "Show") }
                        },
                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        singleLine = true,
                        colors = fieldColors(),
                        shape = RoundedCornerShape(12.dp),
                    )
                }
                // Admin / manager Google sign-in
                AnimatedVisibility(
                    visible = isAdminMode,
                    enter = fadeIn() + slideInVertically { it / 2 },
                ) {
                  // Shown for both admins and managers, but managers get only the Google button.
                  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // adminLogin receives only the password; the typed email is not passed in.
                    if (!isManagerMode) OutlinedButton(
                        onClick = { viewModel.adminLogin(password) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = password.isNotBlank() && !isLoading,
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("Sign in with password", color = orange, fontWeight = FontWeight.Bold) }
                    // The result comes back to the launcher callback, which hands it to
                    // onGoogleResult. If onGoogleResult invokes the callback, justCompletedSignIn
                    // is set and the remember prompt is offered.
                    Button(
                        onClick = { googleSignInLauncher.launch(googleSignInIntent(context)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        enabled = !isLoading,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                    ) { Text("Continue with Google", fontWeight = FontWeight.Bold) }
                  }
                }
                // Admins and managers use the buttons above instead, so Continue is composed only
                // outside admin mode.
                if (!isAdminMode) {
                    // Needs a non-blank password in the password step, or a non-blank email
                    // otherwise, and never while loading. For example, identity "  " keeps the
                    // button disabled.
                    val canContinue = if (isClientPasswordMode) password.isNotBlank() && !isLoading
                    else identity.isNotBlank() && !isLoading
                    Button(
                        onClick = { onContinue() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        enabled = canContinue,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = orange,
                            contentColor = Color.Black,
                            disabledContainerColor = orange.copy(alpha = 0.4f),
                            disabledContentColor = Color.Black.copy(alpha = 0.5f),
                        ),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                    ) {
                        // The spinner replaces the label for as long as isLoading is true,
                        // including during onContinue's identity checks.
                        if (isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.Black, strokeWidth = 2.dp)
                        } else {
                            Text(if (isClientPasswordMode) "Sign in" else "Continue", fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // The reset dialog is pre-filled with the address that reached the password step.
                if (isClientPasswordMode) {
                    TextButton(
                        onClick = { showForgotPassword = true; forgotEmail = clientEmail },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Forgot password?") }
                    // Returns to the email step. Clearing identity also lets the "Continue as"
                    // shortcut appear again.
                    TextButton(
                        onClick = {
                            isClientPasswordMode = false; clientEmail = ""; password = ""; identity = ""
                            viewModel.clearError()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Use a different email") }
                } else if (isAdminMode) {
                    // Leaves admin or manager mode but keeps the typed email, so it can be edited
                    // and checked again.
                    TextButton(
                        onClick = {
                            isAdminMode = false; isManagerMode = false; password = ""
                            viewModel.clearError()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Use a different account") }
                } else if (noQuoteFound) {
                    // This panel appears only in the plain email step while the state is
                    // NoQuoteFound.
                    Spacer(Modifier.height(4.dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFF1C1B29))
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The emoji is written as a surrogate pair escape in the source.
                            Text("\ud83d\udd0d", fontSize = 18.sp)
                            Text("No quotation found", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                        Text(
                            "Your email doesn't have an active quotation yet. Would you like to request one, or browse our services as a guest?",
                            color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp, lineHeight = 18.sp,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Clears the typed email and calls clearError, returning to an empty
                            // email step.
                            OutlinedButton(
                                onClick = { identity = ""; viewModel.clearError() },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White.copy(alpha = 0.6f)),
                                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.2f)),
                            ) { Text("Back") }
                            // The screen navigates only when the view model reports GuestMode,
                            // which the LaunchedEffect turns into onGuestMode.
                            Button(
                                onClick = { viewModel.enterGuestMode() },
                                modifier = Modifier.weight(2f),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                            ) { Text("Browse as guest") }
                        }
                    }
                }
                // Footer text sits at the end of the scrolling column.
                Text(
                    text = "Protected & Powered by Brightlane",
                    modifier = Modifier.fillMaxWidth(),
                    color = inkMute, fontSize = 11.sp, textAlign = TextAlign.Center,
                )
            }
        }
    }

    // Forgot password dialog
    if (showForgotPassword) {
        // Sending closes the dialog at once. The outcome shows up through the state, as
        // PasswordResetSent or Error, in the status messages.
        AlertDialog(
            onDismissRequest = { showForgotPassword = false },
            confirmButton = {
                Button(
                    onClick = { viewModel.sendPasswordReset(forgotEmail); showForgotPassword = false },
                    enabled = forgotEmail.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                ) { Text("Send link") }
            },
            dismissButton = { TextButton(onClick = { showForgotPassword = false }) { Text("Cancel") } },
            title = { Text("Reset password") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The dialog text only explains what sending does; the address comes from the
                    // field below.
                    Text("We'll send a password reset link to your email.", color = inkDim, fontSize = 13.sp)
                    // The field starts with clientEmail but can be edited before sending.
                    OutlinedTextField(value = forgotEmail, onValueChange = { forgotEmail = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true, shape = RoundedCornerShape(12.dp), colors = fieldColors())
                }
            },
            containerColor = surface,
        )
    }
}

/**
 * The shared colour set gives each outlined field an orange focus and a muted idle look.
 */
@Composable
fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = orange,
    unfocusedBorderColor = inkMute,
    focusedLabelColor = orange,
    unfocusedLabelColor = inkMute,
    cursorColor = orange,
)

// Signs in with a remembered account: admins and managers continue with Google sign-in,
// clients are logged in directly.
internal fun quickSignIn(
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
    // These writes happen before the coroutine starts, so the picker closes and the email field
    // fills at once while the checks run.
    showAllRemembered.value = false
    identity.value = account.email
    checking.value = true
    scope.launch {
        val isManager = viewModel.isManagerIdentity(account.email)
        // Managers count as admins, and the second check covers accounts that only the combined
        // admin-or-manager lookup recognises.
        val isAdmin = isManager || viewModel.isAdminOrManagerIdentity(account.email)
        checking.value = false
        if (isAdmin) {
            adminEmailHint.value = account.email
            isManagerMode.value = isManager
            isAdminMode.value = true
            // The hint is set first so the Google result handler can read which account was
            // chosen.
            googleSignInLauncher.launch(googleSignInIntent(context))
        } else {
            // For clients the remembered entry is forgotten before loginClient is called.
            viewModel.forgetAccount(account.email)
            viewModel.loginClient(account.email)
        }
    }
}

/**
 * Continue logic written against state holders instead of captured locals. It clears any error
 * first. It then signs in with the password in the password step; outside admin mode it looks up
 * the typed identity; in admin mode it does nothing.
 */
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
                // identity.value is read inside the coroutine, so the lookups use the text as it
                // is when the coroutine runs.
                val isManager = viewModel.isManagerIdentity(identity.value)
                val isAdmin = isManager || viewModel.isAdminOrManagerIdentity(identity.value)
                checking.value = false
                if (isAdmin) {
                    adminEmailHint.value = if (identity.value.contains("@")) identity.value.trim() else ""
                    isManagerMode.value = isManager
                    isAdminMode.value = true
                } else {
                    // The identity is passed here untrimmed, unlike the hint above.
                    viewModel.loginClient(identity.value)
                }
            }
        }
    }
}

/**
 * Returns null for a blank URL, so no player is built. Otherwise a Google Drive share link becomes
 * a direct download URL that the player can stream, and any other URL is returned as given.
 */
private fun toStreamableUrl(url: String): String? {
    if (url.isBlank()) return null
    val drivePattern = Regex("drive\\.google\\.com/(?:file/d/|open\\?id=)([a-zA-Z0-9_-]+)")
    drivePattern.find(url)?.let { match ->
        val fileId = match.groupValues[1]
        return "https://drive.google.com/uc?export=download&confirm=1&id=$fileId"
    }
    // URLs that are not from Drive pass through unchanged and untrimmed.
    return url
}
