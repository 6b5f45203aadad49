package com.beldavia.fliport.util

import com.beldavia.fliport.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * LencoPaymentService
 *
 * Responsibilities:
 *   1. Generate a minimal HTML page that opens the Lenco InlineCheckout SDK in a WebView.
 *   2. Verify a transaction via the Lenco REST API.
 *   3. Cancel a pending transaction via the Lenco REST API.
 *
 * No hardcoded credentials — callers supply the appropriate keys.
 */
object LencoPaymentService {

    /**
     * Path segments are appended to this base, so it must not end with a slash. Both URLs come
     * from BuildConfig, or from the system properties fliport.lenco.apiUrl / fliport.lenco.checkoutJsUrl.
     */
    private val BASE_URL get() = System.getProperty("fliport.lenco.apiUrl") ?: BuildConfig.LENCO_API_URL
    private val LENCO_JS get() = System.getProperty("fliport.lenco.checkoutJsUrl") ?: BuildConfig.LENCO_CHECKOUT_JS_URL

    // Escapes a value for embedding inside a single-quoted JavaScript string in an inline <script>.
    private fun jsEscape(value: String): String =
        value.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("<", "\\x3c")

    // ─────────────────────────────────────────────────────────────────────────
    // generatePaymentHtml
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns a self-contained HTML string that:
     *   - Loads the Lenco InlineCheckout SDK
     *   - Calls the `Android` JavaScript interface on success / error / close
     *
     * The Android side should add a bridge object via
     * `webView.addJavascriptInterface(bridge, "Android")` before loading this HTML.
     *
     * @param publicKey  Lenco public key.
     * @param reference  Unique transfer reference
     * @param email      Payer's e-mail address
     * @param amount     Amount; truncated to a whole number
     * @param currency   Currency code
     * @param channels   Optional preferred payment channels,
     *                   e.g. listOf("mobile-money"). Empty = show all.
     */
    fun generatePaymentHtml(
        publicKey: String,
        reference: String,
        email: String,
        amount: Double,
        currency: String,
        channels: List<String> = emptyList()
    ): String {
        // Kotlin truncates toward zero, so 12.99 becomes 12; NaN gives 0 and values beyond Int
        // range clamp to Int.MAX_VALUE.
        val amountSmallest = amount.toInt()
        val sdkUrl         = LENCO_JS
        val safeKey        = jsEscape(publicKey)
        val safeRef        = jsEscape(reference)
        val safeEmail      = jsEscape(email)
        val safeCurrency   = jsEscape(currency)
        // The literal JS value undefined leaves the channels option unset rather than passing an
        // empty array.
        val channelsJs     = if (channels.isEmpty()) "undefined"
                             else "[" + channels.joinToString(",") { "'${jsEscape(it)}'" } + "]"

        // The page retries every 300 ms until the SDK script has defined LencoPay. On success it
        // falls back to the original reference if the response has none. Every bridge call is
        // wrapped in try/catch so a missing Android object doesn't throw inside the SDK callback.
        return """
<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <meta name="viewport" content="width=device-width, initial-scale=1.0">
  <style>
    * { margin: 0; padding: 0; box-sizing: border-box; }
    body { background: #fff; display: flex; align-items: center; justify-content: center;
           height: 100vh; font-family: sans-serif; color: #333; }
    .msg { text-align: center; padding: 24px; }
    .spinner { width: 40px; height: 40px; border: 4px solid #f3f3f3;
               border-top: 4px solid #F5A623; border-radius: 50%;
               animation: spin 0.8s linear infinite; margin: 0 auto 16px; }
    @keyframes spin { to { transform: rotate(360deg); } }
  </style>
</head>
<body>
  <div class="msg">
    <div class="spinner"></div>
    <p>Loading secure payment…</p>
  </div>
  <script src="$sdkUrl"></script>
  <script>
    function launchPayment() {
      if (typeof LencoPay === 'undefined') {
        setTimeout(launchPayment, 300);
        return;
      }
      LencoPay.getPaid({
        key:       '${safeKey}',
        reference: '${safeRef}',
        email:     '${safeEmail}',
        amount:    $amountSmallest,
        currency:  '${safeCurrency}',
        channels:  $channelsJs,
        onSuccess: function(resp) {
          var ref = (resp && resp.reference) ? resp.reference : '${safeRef}';
          try { Android.onPaymentSuccess(ref); } catch(e) {}
        },
        onError: function(err) {
          var msg = err ? (typeof err === 'string' ? err : JSON.stringify(err)) : 'Payment failed';
          try { Android.onPaymentError(msg); } catch(e) {}
        },
        onClose: function() {
          try { Android.onPaymentClosed(); } catch(e) {}
        }
      });
    }
    window.addEventListener('load', function() { setTimeout(launchPayment, 200); });
  </script>
</body>
</html>
        """.trimIndent()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // verify
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Verifies a transaction reference against the Lenco API using the secret key.
     *
     * Returns true if the response body contains a successful status and,
     * when present, a successful payment status in `data`.
     */
    suspend fun verify(secretKey: String, reference: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Keeps only letters, digits, "_" and "-", so "ab/12?x" becomes "ab12x". A
                // reference with none of these leaves an empty path segment.
                val safeRef = reference.replace(Regex("[^a-zA-Z0-9_\\-]"), "")
                val url     = URL("$BASE_URL/transaction/verify/$safeRef")
                val conn    = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("Authorization", secretKey)
                    setRequestProperty("Accept",        "application/json")
                    connectTimeout = 15_000
                    readTimeout    = 15_000
                }

                // Reading the code sends the request; for non-2xx the body comes from errorStream,
                // which may be null and then yields "".
                val code    = conn.responseCode
                val is2xx   = code in 200..299
                val body    = runCatching {
                    val stream = if (is2xx) conn.inputStream else conn.errorStream
                    stream?.bufferedReader()?.readText()
                }.getOrNull() ?: ""

                conn.disconnect()

                // The status fields in the body decide success, not the HTTP code
                val json    = runCatching { JSONObject(body) }.getOrNull() ?: return@withContext false
                // Accepts either a boolean true or one of the listed strings.
                val status  = json.optBoolean("status", false) ||
                              json.optString("status", "") in listOf("successful", "success", "true")
                val data    = json.optJSONObject("data")
                val dataStatus = data?.optString("status", "") ?: ""
                // When data or its status is absent, the top-level status alone decides;
                // {"status":true,"data":{"status":"pending"}} gives false.
                status && (dataStatus.isEmpty() || dataStatus in listOf("successful", "completed", "paid", "success"))
            } catch (e: Exception) {
                // Network errors and unexpected responses both report false, indistinguishable
                // from an unpaid transaction.
                false
            }
        }

    // ─────────────────────────────────────────────────────────────────────────
    // cancel
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Cancels a pending Lenco transaction.
     * Succeeds once a response is received, whatever its HTTP status;
     * returns failure only if the request itself throws.
     */
    suspend fun cancel(secretKey: String, reference: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Same filtering as verify, so both build paths from identical reference text.
                val safeRef = reference.replace(Regex("[^a-zA-Z0-9_\\-]"), "")
                val url     = URL("$BASE_URL/transaction/$safeRef/cancel")
                val conn    = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Authorization", secretKey)
                    setRequestProperty("Accept",        "application/json")
                    setRequestProperty("Content-Type",  "application/json")
                    connectTimeout = 8_000
                    readTimeout    = 8_000
                    // No request body is written for this POST.
                    doOutput       = false
                }
                // Sends the request; the status code is not inspected
                conn.responseCode
                conn.disconnect()
            }
        }
}
