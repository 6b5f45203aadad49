/*
 * Shows a Lenco checkout page in a full-screen dialog and reports how it ends through callbacks.
 * LencoWebViewScreen loads the given HTML into a WebView and exposes a JavaScript bridge to it
 * under the name "Android". The bridge and the web client receive the screen's own state holders,
 * so whatever they write there drives the overlay, banners, spinner and close button on the next
 * recomposition. Every user close goes through handleManualClose, which may ask for confirmation
 * before doClose starts a cancel call and dismisses. ClientLencoCheckout ties the screen to the
 * client view model's pending payment: it builds the HTML and maps success, failure and dismiss to
 * view-model calls.
 */
package com.beldavia.fliport.ui.client

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.beldavia.fliport.ui.components.FullScreenDialogWindow
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.util.LencoPaymentService
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import kotlinx.coroutines.launch

/**
 * Holds all checkout state in remembered MutableState values that are shared with the bridge and
 * client built in the WebView factory. The composable reads those flags on each recomposition to
 * decide what to draw and whether closing is allowed.
 */
@Composable
fun LencoWebViewScreen(
    paymentHtml: String,
    reference: String,
    secretKey: String,
    quoteTitle: String = "Invoice",
    onPaymentSuccess: () -> Unit,
    onPaymentFailed: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts true, so the spinner shows from the first frame until the web client is handed the
    // flag.
    val isLoading = remember { mutableStateOf(true) }
    val verifying = remember { mutableStateOf(false) }
    // Read by handleManualClose and the validation banner: once it is true, closing no longer asks
    // for confirmation.
    val paymentHandled = remember { mutableStateOf(false) }
    // Starts false, so a close before the page has loaded skips the warning and cancels at once.
    val pageLoaded = remember { mutableStateOf(false) }
    val showCancelWarning = remember { mutableStateOf(false) }
    val awaitingValidation = remember { mutableStateOf(false) }
    // Set inside the factory and read by WebViewDisposer, which is why it is a remembered holder
    // and not a local value.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Passed to the bridge because methods called from page JavaScript run on a WebView background
    // thread, not on the main thread where Compose state and callbacks belong.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // The WebView is created inside the AndroidView factory, so it is stopped, blanked and
    // destroyed here when the dialog leaves composition rather than left to the view system.
    DisposableEffect(Unit) { WebViewDisposer(webViewRef) }

    // Starts the cancel call in the composition scope and calls onDismiss at once, without waiting
    // for it, so the dialog closes whatever the network does; the cancel result is never read.
    fun doClose() {
        scope.launch { LencoPaymentService.cancel(secretKey, reference) }
        onDismiss()
    }

    // Once the payment page is shown and not yet settled, ask before cancelling
    fun handleManualClose() {
        // For example, with the page loaded and no payment handled, the warning is shown; if the
        // page never loaded or the payment was already handled, the dialog closes straight away.
        if (pageLoaded.value && !paymentHandled.value) {
            showCancelWarning.value = true
        } else {
            doClose()
        }
    }

    // ── Cancel warning dialog ────────────────────────────────────────────────
    if (showCancelWarning.value) {
        // Confirming clears the flag and then closes. "Keep paying" or tapping outside only hides
        // the warning and leaves the checkout open.
        AlertDialog(
            onDismissRequest = { showCancelWarning.value = false },
            title = { Text("Cancel payment?", fontWeight = FontWeight.Bold) },
            text = { Text("The payment is not finished. Closing now cancels it.") },
            confirmButton = {
                TextButton(onClick = { showCancelWarning.value = false; doClose() }) { Text("Cancel payment") }
            },
            dismissButton = {
                TextButton(onClick = { showCancelWarning.value = false }) { Text("Keep paying") }
            },
            containerColor = Color.White,
        )
    }

    // While verifying, back press is turned off and any dismiss request is ignored, so a payment
    // being checked cannot be cancelled. Outside taps never dismiss.
    Dialog(
        onDismissRequest = { if (!verifying.value) handleManualClose() },
        properties = DialogProperties(
            dismissOnBackPress = !verifying.value,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        FullScreenDialogWindow(Color.White)
        // Children are drawn in order, each on top of the one before. The WebView comes first and
        // the header last. The WebView's 102.dp top padding places it below the 64.dp header and
        // leaves 38.dp for the pill drawn at 64.dp.
        Box(modifier = Modifier.fillMaxSize().background(Color.White)) {

            // ── WebView ──────────────────────────────────────────────────────
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // JavaScript must be on for the bridge and the checkout scripts to run at
                        // all.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.loadWithOverviewMode = true
                        settings.useWideViewPort = true
                        settings.allowContentAccess = true

                        // Registered before the page loads, so page scripts can reach it as
                        // window.Android on their first run. The state holders and callbacks
                        // passed here are the values captured when the factory runs.
                        addJavascriptInterface(
                            LencoJsBridge(
                                mainHandler,
                                paymentHandled,
                                scope,
                                awaitingValidation,
                                verifying,
                                secretKey,
                                onPaymentSuccess,
                                onPaymentFailed,
                                pageLoaded,
                                showCancelWarning,
                                onDismiss,
                                reference
                            ),
                            "Android"
                        )

                        // Set before loading so that the first page load reaches this client.
                        webViewClient = LencoWebViewClient(isLoading, pageLoaded)
                        // The base URL gives the inline HTML that origin, so relative URLs and
                        // origin checks in the page resolve against it. A null history URL leaves
                        // no real history entry for it.
                        loadDataWithBaseURL("https://pay.lenco.co/", paymentHtml, "text/html", "UTF-8", null)
                        // The factory runs once for this AndroidView, so this records the one
                        // WebView the disposer will later destroy.
                        webViewRef.value = this
                    }
                },
                modifier = Modifier.fillMaxSize().padding(top = 102.dp),
            )

            // ── Verifying overlay ─────────────────────────────────────────────
            if (verifying.value) {
                // Covers the WebView and banners drawn before it. The header is drawn later, so it
                // stays visible above the dim layer.
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color.White)
                            .padding(28.dp),
                    ) {
                        CircularProgressIndicator(color = orange, strokeWidth = 3.dp)
                        Text(
                            "Verifying payment…",
                            color = Color(0xFF1E1C30),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "Payment may take approximately 1 minute to refresh, please hold on.",
                            color = Color(0xFF64748B),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // ── Awaiting validation banner ────────────────────────────────────
            AnimatedVisibility(
                visible = awaitingValidation.value && !verifying.value && !paymentHandled.value,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // Shown only while awaitingValidation is true and neither verifying nor
                // paymentHandled is. For example, once verifying turns true the banner slides away
                // even if awaitingValidation is still set.
                Text(
                    "Awaiting validation — approve the payment on your phone.",
                    color = Color.White,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().background(Color(0xFF12111E)).padding(16.dp),
                )
            }

            // ── Page loaded banner ────────────────────────────────────────────
            AnimatedVisibility(
                visible = pageLoaded.value && !verifying.value,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 64.dp),
                enter = slideInVertically { -it } + fadeIn(),
                exit = fadeOut(),
            ) {
                // Placed 64.dp down, just under the header, and hidden while the verifying overlay
                // is up.
                Text(
                    "Secure checkout",
                    color = Color(0xFF10B981),
                    fontSize = 11.sp,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(0xFF10B981).copy(alpha = 0.12f))
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }

            // ── WebView loading spinner ───────────────────────────────────────
            if (isLoading.value && !verifying.value) {
                // The 64.dp top padding centres the spinner in the area below the header, not in
                // the whole screen.
                Box(
                    modifier = Modifier.fillMaxSize().padding(top = 64.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = orange)
                }
            }

            // ── Header bar ────────────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .background(Color(0xFF12111E))
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.size(32.dp).background(
                            Color(0xFF10B981).copy(alpha = 0.15f), RoundedCornerShape(8.dp)
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Default.Lock,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFF10B981)
                        )
                    }
                    Column {
                        Text("Secure Payment", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // Defaults to "Invoice" when the caller passes no title.
                        Text(quoteTitle, color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
                    }
                }
                // The close button is removed while verifying, matching the disabled back press,
                // so there is no way to reach doClose during a check.
                if (!verifying.value) {
                    IconButton(onClick = { handleManualClose() }) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                    }
                }
            }
        }
    }
}

/**
 * The client portal's Lenco checkout, open while [ClientViewModel.pendingPayment] holds a payment:
 * started with the studio's public key and checked with its secret key. A payment the checkout
 * reports is recorded; a failed one is shown, and closing drops it.
 */
@Composable
fun ClientLencoCheckout(viewModel: ClientViewModel, authViewModel: AuthViewModel) {
    // Collected as state, so the checkout appears and disappears as the pending payment is set and
    // cleared.
    val payment by viewModel.pendingPayment.collectAsState()
    val settings by authViewModel.adminSettings.collectAsState()
    val context = LocalContext.current
    // With no pending payment the function returns before composing the screen, so the screen
    // leaves composition and its disposer destroys the WebView. Otherwise the payment's first two
    // components are taken as reference and amount.
    val (reference, amount) = payment ?: return
    // Keying on the reference makes a new payment a new composition, with fresh HTML, flags and
    // WebView. For example, switching from reference A to B discards A's paymentHandled and
    // pageLoaded values.
    key(reference) {
        // remember has no keys here, so the HTML is built once per reference; later settings
        // changes do not rebuild it. If there is no current user, an empty email is passed.
        val html = remember {
            LencoPaymentService.generatePaymentHtml(
                settings.lencoPublicKey, reference, viewModel.currentUser.value?.email.orEmpty(), amount,
                settings.lencoCurrency, settings.lencoChannels,
            )
        }
        // The bridge keeps the secret key read when the WebView was created, while doClose uses
        // the value passed on the latest recomposition.
        LencoWebViewScreen(
            paymentHtml = html,
            reference = reference,
            secretKey = settings.lencoSecretKey,
            quoteTitle = viewModel.quotes.value.firstOrNull { it.id == reference }?.title ?: "Balance",
            onPaymentSuccess = { viewModel.completeLencoPayment(reference, amount) },
            onPaymentFailed = { message ->
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                viewModel.clearPendingPayment()
            },
            onDismiss = { viewModel.clearPendingPayment() },
        )
    }
}
