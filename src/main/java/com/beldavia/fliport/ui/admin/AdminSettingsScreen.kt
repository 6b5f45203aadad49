/*
 * Builds the settings page from AdminViewModel's adminSettings flow. Every editable value sits in
 * its own state holder, seeded from the stored settings, and the holders go to section composables
 * that read and write them. Save folds those holders back into a copy of the stored settings and
 * hands it to saveAdminSettings. The two image pickers upload at once through the view model and
 * put the returned URL into a field, which Save then stores. One shared message state feeds the
 * snackbar with save and upload messages.
 */
package com.beldavia.fliport.ui.admin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.components.isInAppMediaEnabled
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.util.FirebaseConfigStore
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.WhatsAppNumber

/**
 * The admin's settings, one card per section: studio and login screen, admin name and signature,
 * e-mail notifications, Lenco payments, Google Drive, media, managers, devices, the Firebase project
 * and app updates. The fields start from the stored settings; Save stores them all at once. The
 * signature and login image are uploaded as soon as they are picked. Managers, the media switch,
 * the Firebase override and updates save on their own.
 */
@Composable
fun AdminSettingsScreen(viewModel: AdminViewModel, authViewModel: AuthViewModel, onBack: () -> Unit) {
    // Passed to the media section and to FirebaseConfigStore, which both read through a Context.
    val context = LocalContext.current
    val settings by viewModel.adminSettings.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val snackMsg = remember { mutableStateOf("") }
    // Keyed on the message, so each new text restarts the effect. Clearing the message after the
    // snackbar closes lets the same text show again, for example two identical upload errors in a
    // row. A blank message shows nothing.
    LaunchedEffect(snackMsg.value) {
        if (snackMsg.value.isNotBlank()) {
            snackbar.showSnackbar(snackMsg.value)
            snackMsg.value = ""
        }
    }

    // Each field restarts from the stored value whenever the stored settings change.
    val s = settings
    // remember compares the key by equality, so a settings object that differs from the last one
    // drops any unsaved edits in these fields.
    val studioName = remember(s) { mutableStateOf(s.studioName) }
    // Only the number text is edited; Save parses it back with WhatsAppNumber.fromFirestoreString.
    val whatsappNumber = remember(s) { mutableStateOf(s.whatsappNumber.number) }
    val loginVideoUrl = remember(s) { mutableStateOf(s.loginVideoUrl) }
    val loginImageUrl = remember(s) { mutableStateOf(s.loginImageUrl) }
    // A blank stored type is inferred: with an image URL set it becomes image, otherwise video.
    val loginMediaType = remember(s) { mutableStateOf(s.loginMediaType.ifBlank { if (s.loginImageUrl.isNotBlank()) "image" else "video" }) }
    // Not keyed on the settings, so a settings update during an upload leaves the progress shown.
    val loginBgUploading = remember { mutableStateOf(false) }
    val adminDisplayName = remember(s) { mutableStateOf(s.adminDisplayName) }
    val signatureUrl = remember(s) { mutableStateOf(s.adminSignatureUrl) }
    val signatureUploading = remember { mutableStateOf(false) }
    val emailNotificationsEnabled = remember(s) { mutableStateOf(s.emailNotificationsEnabled) }
    val emailFromName = remember(s) { mutableStateOf(s.emailFromName) }
    val emailFromAddress = remember(s) { mutableStateOf(s.emailFromAddress) }
    val notifyAdminOnSignup = remember(s) { mutableStateOf(s.notifyAdminOnSignup) }
    val notifyAdminOnMessage = remember(s) { mutableStateOf(s.notifyAdminOnMessage) }
    val notifyAdminOnFile = remember(s) { mutableStateOf(s.notifyAdminOnFile) }
    val notifyAdminOnPayment = remember(s) { mutableStateOf(s.notifyAdminOnPayment) }
    val notifyClientActivation = remember(s) { mutableStateOf(s.notifyClientOnActivation) }
    val notifyClientMessage = remember(s) { mutableStateOf(s.notifyClientOnMessage) }
    val notifyClientTask = remember(s) { mutableStateOf(s.notifyClientOnTask) }
    val notifyClientFile = remember(s) { mutableStateOf(s.notifyClientOnFile) }
    val notifyClientInvoice = remember(s) { mutableStateOf(s.notifyClientOnInvoice) }
    val lencoEnabled = remember(s) { mutableStateOf(s.lencoEnabled) }
    val lencoPublicKey = remember(s) { mutableStateOf(s.lencoPublicKey) }
    val lencoSecretKey = remember(s) { mutableStateOf(s.lencoSecretKey) }
    // Zero or less starts blank; 250.0 shows as 250.
    val lencoDepositAmount = remember(s) { mutableStateOf(if (s.lencoDepositAmount > 0) "%.0f".format(s.lencoDepositAmount) else "") }
    // A display toggle for the key field only; Save does not include it.
    val showLencoSecret = remember { mutableStateOf(false) }
    val lencoCurrency = remember(s) { mutableStateOf(s.lencoCurrency) }
    // Held as a set for toggling; toSet keeps the stored order and drops duplicates, and Save
    // turns it back into a list.
    val lencoChannels = remember(s) { mutableStateOf(s.lencoChannels.toSet()) }
    val driveFolderId = remember(s) { mutableStateOf(s.driveRootFolderId) }
    val driveCredentialsJson = remember(s) { mutableStateOf(s.driveCredentialsJson) }
    // Read once from isInAppMediaEnabled rather than from the settings object, and left out of
    // Save.
    val useInApp = remember { mutableStateOf(isInAppMediaEnabled(context)) }
    val autoDownloadThresholdMb = remember { mutableIntStateOf(0) }
    // Loaded once per visit from FirebaseConfigStore. These fields are not keyed on the settings,
    // so settings updates do not reset them, and Save does not include them.
    val savedFirebaseConfig = remember { FirebaseConfigStore.load(context) }
    val firebaseApiKey = remember { mutableStateOf(savedFirebaseConfig.apiKey) }
    val firebaseAppId = remember { mutableStateOf(savedFirebaseConfig.appId) }
    val firebaseProjectId = remember { mutableStateOf(savedFirebaseConfig.projectId) }
    val firebaseStorageBucket = remember { mutableStateOf(savedFirebaseConfig.storageBucket) }
    val firebaseDatabaseUrl = remember { mutableStateOf(savedFirebaseConfig.databaseUrl) }
    val firebaseSaved = remember { mutableStateOf(false) }

    // A cancelled pick does nothing. The flag is set while the upload runs. On success the URL
    // goes into loginImageUrl for Save to store; on failure the error is shown and the field keeps
    // its old value. A settings update before Save resets the field to the stored URL.
    val loginBgLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            loginBgUploading.value = true
            viewModel.uploadLoginBgImage(uri) { url, error ->
                loginBgUploading.value = false
                if (error == null) loginImageUrl.value = url else snackMsg.value = "\u274c $error"
            }
        }
    }
    // Follows the same steps as the login image, but for the signature URL.
    val signatureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            signatureUploading.value = true
            viewModel.uploadSignatureImage(uri) { url, error ->
                signatureUploading.value = false
                if (error == null) signatureUrl.value = url else snackMsg.value = "\u274c $error"
            }
        }
    }

    // Starts from s.copy, so any stored setting this screen has no field for is written back
    // unchanged. Text fields are trimmed. The deposit is parsed as a number, so blank text or text
    // such as 12a stores 0.0. The success message is set as soon as saveAdminSettings is called,
    // without waiting on any result.
    val onSave = {
        viewModel.saveAdminSettings(
            s.copy(
                studioName = studioName.value.trim(),
                whatsappNumber = WhatsAppNumber.fromFirestoreString(whatsappNumber.value),
                loginVideoUrl = loginVideoUrl.value.trim(),
                loginMediaType = loginMediaType.value,
                // The login screen shows the image whenever one is set, so choosing video drops it.
                loginImageUrl = if (loginMediaType.value == "image") loginImageUrl.value else "",
                adminDisplayName = adminDisplayName.value.trim(),
                adminSignatureUrl = signatureUrl.value,
                emailNotificationsEnabled = emailNotificationsEnabled.value,
                emailFromName = emailFromName.value,
                emailFromAddress = emailFromAddress.value,
                notifyAdminOnSignup = notifyAdminOnSignup.value,
                notifyAdminOnMessage = notifyAdminOnMessage.value,
                notifyAdminOnFile = notifyAdminOnFile.value,
                notifyAdminOnPayment = notifyAdminOnPayment.value,
                notifyClientOnActivation = notifyClientActivation.value,
                notifyClientOnMessage = notifyClientMessage.value,
                notifyClientOnTask = notifyClientTask.value,
                notifyClientOnFile = notifyClientFile.value,
                notifyClientOnInvoice = notifyClientInvoice.value,
                lencoEnabled = lencoEnabled.value,
                lencoPublicKey = lencoPublicKey.value.trim(),
                lencoSecretKey = lencoSecretKey.value.trim(),
                lencoDepositAmount = lencoDepositAmount.value.toDoubleOrNull() ?: 0.0,
                lencoCurrency = lencoCurrency.value,
                lencoChannels = lencoChannels.value.toList(),
                driveRootFolderId = driveFolderId.value.trim(),
                driveCredentialsJson = driveCredentialsJson.value.trim(),
            )
        )
        snackMsg.value = "\u2705 Settings saved"
    }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        FlipportTopBar("Settings", onBack)
        // weight(1f) gives the scrolling area all the height left over, so the Save bar below
        // stays pinned at the bottom.
        Box(Modifier.weight(1f)) {
            // A plain scrolling column, so every section is composed at once, not lazily.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SectionLabel("Studio & login screen")
                SectionCard {
                    // A blank image URL goes in as null; the same is done for the signature below.
                    LoginSettingsContent(
                        studioName, whatsappNumber, loginVideoUrl, loginMediaType,
                        loginImageUrl.value.ifBlank { null }, loginBgLauncher, loginBgUploading,
                    )
                }
                SectionLabel("Admin")
                SectionCard {
                    Box(Modifier.padding(16.dp)) {
                        // Inside Box the nearest receiver is BoxScope, so the SectionCard scope is
                        // named explicitly when the section's result is invoked.
                        AdminSettingsSectionContent(adminDisplayName, signatureUrl.value.ifBlank { null }, signatureLauncher, signatureUploading)(this@SectionCard)
                    }
                }
                SectionLabel("E-mail")
                SectionCard {
                    // Content is called on the object that SenderAndNotificationsContent returns.
                    with(
                        SenderAndNotificationsContent(
                            emailNotificationsEnabled, emailFromName, emailFromAddress,
                            notifyAdminOnSignup, notifyAdminOnMessage, notifyAdminOnFile, notifyAdminOnPayment,
                            notifyClientActivation, notifyClientMessage, notifyClientTask, notifyClientFile, notifyClientInvoice,
                        )
                    ) { Content() }
                }
                SectionLabel("Payments")
                // Unlike most sections, this one is not wrapped in SectionCard here.
                AdminSettingsScreenLencoSectionCard(
                    lencoEnabled, lencoPublicKey, lencoSecretKey, lencoDepositAmount, showLencoSecret, lencoCurrency, lencoChannels,
                )
                SectionLabel("Google Drive")
                SectionCard {
                    Box(Modifier.padding(16.dp)) {
                        with(DriveSettingsSection(viewModel, driveFolderId, driveCredentialsJson)) { this@SectionCard.Content() }
                    }
                }
                SectionLabel("Media")
                SectionCard { with(MediaSectionContent(context, useInApp, autoDownloadThresholdMb)) { Content() } }
                SectionLabel("Managers")
                // Managers and devices take only the view model and are not part of Save.
                AdminManagersSection(viewModel)
                SectionLabel("Devices")
                DeviceSectionContent(viewModel)()
                SectionLabel("Firebase project")
                SectionCard {
                    Box(Modifier.padding(16.dp)) {
                        this@SectionCard.AdminSettingsFirebaseSection(
                            viewModel, context, firebaseApiKey, firebaseSaved, firebaseAppId, firebaseProjectId, firebaseStorageBucket, firebaseDatabaseUrl,
                        )
                    }
                }
                SectionLabel("App update")
                AdminUpdateSection(authViewModel, viewModel)
                Spacer(Modifier.height(12.dp))
            }
            // Placed inside the weighted Box, so snackbars sit above the Save bar rather than over
            // it.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        }
        // navigationBarsPadding keeps the button above the system navigation bar.
        Box(Modifier.fillMaxWidth().background(pageBg).padding(16.dp).navigationBarsPadding()) {
            OrangeButton(text = "Save settings", onClick = onSave, modifier = Modifier.fillMaxWidth())
        }
    }
}
