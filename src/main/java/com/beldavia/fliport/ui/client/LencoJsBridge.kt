/*
 * Receives payment events from the checkout page's JavaScript and turns them into Compose state
 * changes and callbacks. Each method posts to mainHandler before touching UI state. paymentHandled
 * lets only the first success or error be acted on, and a close that comes after either of them
 * does nothing.
 */
package com.beldavia.fliport.ui.client

import android.os.Handler
import android.webkit.JavascriptInterface

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.util.LencoPaymentService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LencoJsBridge(
    private val mainHandler:       Handler,
    private val paymentHandled:    MutableState<Boolean>,
    private val scope:             CoroutineScope,
    private val awaitingValidation: MutableState<Boolean>,
    private val verifying:         MutableState<Boolean>,
    private val secretKey:         String,
    private val onPaymentSuccess:  () -> Unit,
    private val onPaymentFailed:   (String) -> Unit,
    private val pageLoaded:        MutableState<Boolean>,
    private val showCancelWarning: MutableState<Boolean>,
    private val onDismiss:         () -> Unit,
    private val reference:         String
) {
    /**
     * The check and set run on the calling thread before the post, so any success or error that
     * arrives after this one returns at once.
     */
    @JavascriptInterface
    fun onPaymentSuccess(ref: String) {
        if (paymentHandled.value) return
        paymentHandled.value = true
        mainHandler.post {
            awaitingValidation.value = false
            verifying.value          = true
            // verifying stays true until the verify call returns, then it is cleared and
            // onPaymentSuccess runs.
            scope.launch {
                LencoPaymentService.verify(secretKey, ref)
                verifying.value = false
                onPaymentSuccess()
            }
        }
    }

    @JavascriptInterface
    fun onPaymentError(message: String) {
        if (paymentHandled.value) return
        paymentHandled.value     = true
        mainHandler.post {
            awaitingValidation.value = false
            onPaymentFailed(message)
        }
    }

    /**
     * The flag is read on the main thread after the post, so a close counts as a manual cancel
     * only when no success or error was recorded before it.
     */
    @JavascriptInterface
    fun onPaymentClosed() {
        mainHandler.post {
            if (!paymentHandled.value) {
                handleManualClose(pageLoaded, paymentHandled, showCancelWarning, scope, onDismiss, secretKey, reference)
            }
        }
    }

    /**
     * The injected page script calls this when the awaiting-validation text appears, and calls
     * onAwaitingValidationDone when it disappears.
     */
    @JavascriptInterface
    fun onAwaitingValidation() {
        mainHandler.post {
            awaitingValidation.value = true
        }
    }

    @JavascriptInterface
    fun onAwaitingValidationDone() {
        mainHandler.post {
            awaitingValidation.value = false
        }
    }
}
