/*
 * Tracks page loading for the payment WebView. When a page finishes, it injects a script that
 * watches the page text for an awaiting-validation message. The script reports to the JavaScript
 * object named Android.
 */
package com.beldavia.fliport.ui.client

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

internal class LencoWebViewClient(
    private val isLoading:  MutableState<Boolean>,
    private val pageLoaded: MutableState<Boolean>
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value  = false
        pageLoaded.value = true

        // The observer reacts to node and text changes anywhere under the document root. _reported
        // makes it call only on transitions, so repeated DOM updates while the text stays shown do
        // not call Android again. Three casings of the phrase are matched.
        view?.evaluateJavascript("""
(function() {
    var _reported = false;
    function check() {
        var txt = document.body ? document.body.innerText : '';
        var isAwaiting = txt.indexOf('Awaiting Validation') >= 0
                      || txt.indexOf('Awaiting validation') >= 0
                      || txt.indexOf('awaiting validation') >= 0;
        if (isAwaiting && !_reported) {
            _reported = true;
            Android.onAwaitingValidation();
        } else if (!isAwaiting && _reported) {
            _reported = false;
            Android.onAwaitingValidationDone();
        }
    }
    var observer = new MutationObserver(check);
    observer.observe(document.documentElement,
        { childList: true, subtree: true, characterData: true });
    check();
})();
""".trimIndent(), null)
    }

    /**
     * Returning false lets the WebView load every navigation itself.
     */
    override fun shouldOverrideUrlLoading(
        view:    WebView?,
        request: WebResourceRequest?
    ): Boolean = false
}
