/*
 * Releases the WebView when the Compose effect is disposed: it stops loading, blanks the page,
 * destroys the view and clears the reference, so a second dispose does nothing.
 */
package com.beldavia.fliport.ui.client

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class WebViewDisposer(
    private val webViewRef: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        webViewRef.value?.let {
            it.stopLoading()
            it.loadUrl("about:blank")
            it.destroy()
            webViewRef.value = null
        }
    }
}
