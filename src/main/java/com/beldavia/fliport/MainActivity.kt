/*
 * Starts the app and routes between its screens. MainActivity creates the notification channels,
 * turns the extras of a tapped notification into a PendingNavigation entry, and hosts
 * FlipportNavHost. FlipportNavHost first decides whether an app update is required. If one is, it
 * shows only the update screen, starts the download, and retries the install once install
 * permission is granted on resume. Otherwise it reports the device and role on each auth change,
 * sends the user back to login when auth becomes Idle, and asks admins and clients for a
 * battery-optimisation exemption. It also maps every route to a screen that shares the same three
 * view models, with an offline banner drawn above them.
 */
package com.beldavia.fliport

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.ui.components.OfflineBanner
import com.beldavia.fliport.ui.components.UpdateRequiredScreen
import com.beldavia.fliport.util.AppUpdateManager
import com.beldavia.fliport.util.NetworkObserver
import com.beldavia.fliport.util.NotificationHelper
import com.beldavia.fliport.util.PendingNavigation
import com.beldavia.fliport.util.UpdateDownloadState
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthState
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The notification tap is handled before setContent, so PendingNavigation is already filled
     * when FlipportNavHost first composes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationHelper.createChannels(this)
        handleNotificationTap(intent)
        setContent { FlipportNavHost() }
    }

    /**
     * This runs when the activity receives a new intent instead of being recreated, so a tap on a
     * notification while the app is open is also handled.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNotificationTap(intent)
    }

    // A tapped notification carries the screen to open in its notif_* extras. Every notification
    // carries its title and body as notif_advert_*, but only one with an advert id is an advert
    // (shown as a popup, which an advert's tap without a screen opens).
    private fun handleNotificationTap(intent: Intent?) {
        // A null intent leaves PendingNavigation untouched.
        intent ?: return
        val advertId = intent.getStringExtra("notif_advert_id").orEmpty()
        // The screen is chosen in order: notif_screen if present, else "advert" when an advert id
        // exists, else nothing is recorded. For example, no screen with id "a1" gives "advert",
        // while no screen and no id returns early.
        val screen = intent.getStringExtra("notif_screen") ?: "advert".takeIf { advertId.isNotEmpty() } ?: return
        // Only the title is blanked when there is no advert id; body, image and button extras are
        // passed as they arrive.
        PendingNavigation.set(
            screen          = screen,
            targetId        = intent.getStringExtra("notif_target_id").orEmpty(),
            advertTitle     = if (advertId.isEmpty()) "" else intent.getStringExtra("notif_advert_title").orEmpty(),
            advertBody      = intent.getStringExtra("notif_advert_body").orEmpty(),
            advertImage     = intent.getStringExtra("notif_advert_image").orEmpty(),
            advertId        = advertId,
            advertBtnLabel  = intent.getStringExtra("notif_advert_btn_label").orEmpty(),
            advertBtnAction = intent.getStringExtra("notif_advert_btn_action").orEmpty(),
        )
    }
}

@Composable
fun FlipportNavHost() {
    val navController = rememberNavController()
    // When called here, outside NavHost, viewModel() is scoped to the activity, so every route
    // below receives the same three instances.
    val authViewModel: AuthViewModel = viewModel()
    val adminViewModel: AdminViewModel = viewModel()
    val clientViewModel: ClientViewModel = viewModel()
    val context = LocalContext.current
    // remember keeps one repository and one observer across recompositions rather than building
    // them on each pass.
    val prefsRepo = remember { PreferencesRepository(context) }
    val networkObserver = remember { NetworkObserver(context) }
    val isOnline by networkObserver.isOnline.collectAsState()

    // Stop observing connectivity when the host leaves composition.
    DisposableEffect(Unit) {
        // This pairs the observer's registration with release when FlipportNavHost leaves
        // composition.
        onDispose { networkObserver.release() }
    }

    // This scope outlives a single recomposition and is used by onRetry to launch the download
    // from a click.
    val scope = rememberCoroutineScope()

    // ── App update check ──────────────────────────────────────────────────────
    val appUpdateInfo by authViewModel.appUpdateInfo.collectAsState()
    // A version code the admin chose to bypass cancels the update requirement for that exact
    // version only.
    val bypassedUpdateVersionCode by authViewModel.bypassedUpdateVersionCode.collectAsState()
    val updateManager = remember { AppUpdateManager(context) }
    val updateState by updateManager.state.collectAsState()

    // This is true only when the info is non-null, its version code is above 11, its URL is
    // non-blank, and it differs from the bypassed code. For example, latest 12 with a URL and
    // bypassed 12 gives false, while bypassed 11 gives true.
    val updateRequired = appUpdateInfo?.let { info ->
        info.latestVersionCode > 11 &&
            info.downloadUrl.isNotBlank() &&
            info.latestVersionCode != bypassedUpdateVersionCode
    } == true

    // Auto-start the download as soon as an update is detected
    LaunchedEffect(updateRequired) {
        // The effect reruns only when updateRequired flips, and the Idle check stops a download
        // that is running or finished from being restarted. A true updateRequired implies
        // appUpdateInfo was non-null when it was computed.
        if (updateRequired && updateState is UpdateDownloadState.Idle) {
            updateManager.downloadAndInstall(appUpdateInfo!!.downloadUrl)
        }
    }

    // ── Delayed-install flow ───────────────────────────────────────────────────
    // If the install intent could not fire immediately because the user had not
    // yet granted "Install unknown apps" permission, this flag tracks that state
    // and automatically retries when the permission is detected on resume.
    var awaitingInstallPermission by remember { mutableStateOf(false) }

    // Observe state changes to detect the "no permission" scenario.
    LaunchedEffect(updateState) {
        // The flag is only ever set here, and it is cleared in the resume observer below.
        if (updateState is UpdateDownloadState.ReadyToInstall &&
            !updateManager.canRequestInstall()) {
            awaitingInstallPermission = true
        }
    }

    // Detect the user returning from Settings (ON_RESUME) and retry the install.
    val lifecycleOwner = LocalLifecycleOwner.current
    // updateRequired is a plain captured value, so it is a key to rebuild the observer with its
    // current value. updateState and awaitingInstallPermission are read through State and are
    // current whenever the observer fires.
    DisposableEffect(lifecycleOwner, updateRequired) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                updateRequired &&
                awaitingInstallPermission &&
                updateState is UpdateDownloadState.ReadyToInstall &&
                updateManager.canRequestInstall()) {
                // The flag is cleared before retrying, so a later resume does not launch the
                // install a second time.
                awaitingInstallPermission = false
                updateManager.retryLaunchInstall()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops an old observer from lingering when the keys
        // change and a new one is added.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    if (updateRequired) {
        // needsInstallPermission is recomputed on each recomposition, so it reflects the
        // permission after the user returns from Settings.
        UpdateRequiredScreen(
            downloadState           = updateState,
            versionName             = appUpdateInfo?.latestVersionName ?: "",
            needsInstallPermission  = updateState is UpdateDownloadState.ReadyToInstall &&
                                      !updateManager.canRequestInstall(),
            onRetry                 = {
                scope.launch { updateManager.downloadAndInstall(appUpdateInfo?.downloadUrl ?: "") }
            },
            onGrantPermission       = { updateManager.openInstallPermissionSettings() },
            onLaunchInstall         = { updateManager.retryLaunchInstall() },
            verifyAdmin             = { authViewModel.isAdminIdentity(it) },
            onBypass                = { authViewModel.bypassUpdate(appUpdateInfo!!.latestVersionCode) }
        )
        // Returning here means nothing below is composed while an update is required: no auth
        // collection, no device report, no navigation graph and no offline banner.
        return
    }

    // Collect auth state to navigate reactively
    val currentState by authViewModel.state.collectAsState()

    // Report this device's install identity whenever auth state changes.
    LaunchedEffect(currentState) {
        // Without an ANDROID_ID the report is skipped for this state.
        val deviceId = android.provider.Settings.Secure.getString(
            context.contentResolver, android.provider.Settings.Secure.ANDROID_ID
        ) ?: return@LaunchedEffect
        // trim removes the joining space when the manufacturer or model is empty.
        val deviceModel = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim()
        // Admins report the first configured admin email, or "" if there is none. Managers report
        // their own email, and clients and every other state report an empty email.
        val (userEmail, userRole) = when (val s = currentState) {
            is AuthState.AdminLoggedIn   -> s.settings.adminEmails.firstOrNull().orEmpty() to "ADMIN"
            is AuthState.ManagerLoggedIn -> s.manager.email to "MANAGER"
            is AuthState.ClientLoggedIn  -> "" to "CLIENT"
            else                         -> "" to ""
        }
        // Any exception thrown by the call is discarded, so a failed report does not cancel the
        // effect.
        runCatching { authViewModel.reportDeviceInstall(deviceId, deviceModel, userEmail, userRole) }
    }

    // This second effect has the same key, so both restart together on every auth state change.
    LaunchedEffect(currentState) {
        if (currentState is AuthState.Idle) {
            // Before the graph has a current destination, the route is null and no navigation
            // happens.
            val current = navController.currentDestination?.route
            if (current != null && current != "login" && current != "request_access") {
                // popUpTo(0) with inclusive clears the whole back stack, so back cannot return to
                // a signed-in screen after logout.
                navController.navigate("login") { popUpTo(0) { inclusive = true } }
            }
        }
        // Request battery optimization exemption when an admin or client is logged in
        if (currentState is AuthState.AdminLoggedIn || currentState is AuthState.ClientLoggedIn) {
            // The exemption check repeats on every change into an admin or client state, so the
            // request reappears until the exemption is granted.
            val pm = context.getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
            if (!pm.isIgnoringBatteryOptimizations(context.packageName)) {
                // runCatching discards any exception from starting the Settings activity, such as
                // a device without that screen.
                runCatching {
                    val intent = Intent(
                        android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${context.packageName}")
                    )
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
            }
        }
    }

    // The Box stacks its children, so the banner declared after NavHost is drawn on top of the
    // routes.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // imePadding shrinks the nav host by the keyboard height, so focused fields stay visible.
        NavHost(
            navController = navController,
            startDestination = "login",
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
        ) {
        composable("login") {
            // The back stack entry is passed to each route so it can read its own arguments and
            // scope.
            LoginRoute(it, authViewModel, navController, clientViewModel)
        }

        // ── Manager routes ────────────────────────────────────────────────────────
        composable("manager_shell") {
            // ManagerShellRoute receives a snapshot of currentState, and this route recomposes
            // when that state changes.
            ManagerShellRoute(it, navController, adminViewModel, clientViewModel, authViewModel, currentState)
        }

        // Manager project file board
        composable(
            "manager_project_view/{projectId}/{clientId}/{clientName}",
            arguments = listOf(
                navArgument("projectId") { type = NavType.StringType },
                navArgument("clientId") { type = NavType.StringType },
                navArgument("clientName") { type = NavType.StringType }
            )
        ) {
            ManagerProjectViewRoute(it, clientViewModel, authViewModel, navController)
        }

        // ── Shared files board ────────────────────────────────────────────────────
        composable(
            "shared_files/{projectId}/{clientId}/{clientName}",
            arguments = listOf(
                navArgument("projectId") { type = NavType.StringType },
                navArgument("clientId") { type = NavType.StringType },
                navArgument("clientName") { type = NavType.StringType }
            )
        ) {
            // rememberUpdatedState hands the route a State that always holds the latest auth
            // state, rather than the value captured when it was composed.
            SharedFilesRoute(it, adminViewModel, navController, rememberUpdatedState(currentState))
        }

        // ── Guest Services ─────────────────────────────────────────────────────────
        composable("guest_services") {
            GuestServicesRoute(it, navController, authViewModel)
        }

        composable("request_access") {
            // This route gets no back stack entry because its pattern has no arguments.
            RequestAccessRoute(authViewModel, navController, clientViewModel)
        }

        // ── ADMIN ROUTES ───────────────────────────────────────────────────────
        composable("admin_shell") {
            AdminShellRoute(it, adminViewModel, prefsRepo, clientViewModel, navController, authViewModel)
        }

        composable(
            "admin_client_view/{clientId}/{clientName}",
            arguments = listOf(
                navArgument("clientId") { type = NavType.StringType },
                navArgument("clientName") { type = NavType.StringType }
            )
        ) {
            // The admin's view of one client receives every shared object, including prefsRepo,
            // which only the admin routes receive.
            AdminClientViewRoute(it, clientViewModel, authViewModel, prefsRepo, adminViewModel, navController)
        }

        composable("admin_dashboard") {
            AdminDashboardRoute(it, adminViewModel, navController)
        }

        composable("admin_clients") {
            AdminClientsRoute(it, adminViewModel, authViewModel, navController, clientViewModel)
        }

        composable("admin_projects") {
            AdminProjectsRoute(it, adminViewModel, navController)
        }

        composable("admin_files") {
            AdminFilesRoute(it, adminViewModel, navController)
        }

        composable("admin_inbox") {
            AdminInboxRoute(it, adminViewModel, navController)
        }

        composable(
            "admin_chat/{clientId}/{clientName}",
            arguments = listOf(
                navArgument("clientId") { type = NavType.StringType },
                navArgument("clientName") { type = NavType.StringType }
            )
        ) {
            // The chat route reads clientId and clientName from its back stack entry, as declared
            // in the pattern above.
            AdminChatRoute(it, adminViewModel, navController)
        }

        composable("admin_quotes") {
            AdminQuotesRoute(it, adminViewModel, navController)
        }

        composable("admin_services") {
            AdminServicesRoute(it, adminViewModel, navController)
        }

        composable("admin_settings") {
            AdminSettingsRoute(it, adminViewModel, authViewModel, navController)
        }

        // ── Admin Activity ─────────────────────────────────────────────────────────
        composable("admin_activity") {
            AdminActivityRoute(it, adminViewModel, navController)
        }

        // ── Admin Advertising ──────────────────────────────────────────────────────
        composable("admin_advertising") {
            AdminAdvertisingRoute(it, adminViewModel, navController)
        }

        // ── Admin Statistics ───────────────────────────────────────────────────────
        composable("admin_statistics") {
            AdminStatisticsRoute(it, adminViewModel, navController)
        }

            // ── CLIENT ROUTE ──────────────────────────────────────────────────────────
            composable("client_dashboard") {
                // The single client route also receives adminViewModel, the same instance the
                // admin routes use.
                ClientDashboardRoute(it, clientViewModel, authViewModel, adminViewModel, navController)
            }
        }
        // OfflineBanner overlays the top of the nav host.
        OfflineBanner(
            isOnline = isOnline,
            modifier = Modifier.align(Alignment.TopCenter)
        )
    }
}
