// Stand-in for Lenco's payment servers (billing), which can't be used from here: the v2 REST API
// (api.lenco.co/access/v2: GET transaction/verify/{reference}, POST transaction/{reference}/cancel,
// both with the raw secret key as Authorization) and the inline checkout script
// (pay.lenco.co/js/v1/inline.js, LencoPay.getPaid). A JDK HttpServer on a free 127.0.0.1 port.
// Every payment is unpaid: the checkout and verify answer unpaid until a test's own call
// markPaid(reference) marks that reference paid. start() sets the system properties
// fliport.lenco.apiUrl and fliport.lenco.checkoutJsUrl that LencoPaymentService reads.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object LencoStandIn {
    const val API_PROPERTY = "fliport.lenco.apiUrl"
    const val CHECKOUT_PROPERTY = "fliport.lenco.checkoutJsUrl"

    /** The one key pair this Lenco knows; put them in the admin's Lenco settings. */
    const val PUBLIC_KEY = "standin-lenco-public"
    const val SECRET_KEY = "standin-lenco-secret"

    private val paid = ConcurrentHashMap.newKeySet<String>()
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    private var server: HttpServer? = null

    /** Starts the server once and returns its base URL, e.g. http://127.0.0.1:41234. */
    @Synchronized
    fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { e -> send(ex, 500, answer(false, e.toString())) } }
            it.start()
            server = it
        }
        val base = "http://127.0.0.1:${s.address.port}"
        System.setProperty(API_PROPERTY, "$base/access/v2")
        System.setProperty(CHECKOUT_PROPERTY, "$base/js/v1/inline.js")
        return base
    }

    /** A test's own call: the payer has paid under [reference]. */
    fun markPaid(reference: String) {
        paid += reference
        cancelled -= reference
    }

    private fun status(reference: String) = when (reference) {
        in paid -> "successful"
        in cancelled -> "cancelled"
        else -> "pending"
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val method = ex.requestMethod
        if (path == "/js/v1/inline.js" && method == "GET") return send(ex, 200, checkoutScript(ex), "application/javascript")
        // The checkout page asks with the public key; the API wants the secret key.
        if (path.startsWith("/checkout/") && method == "GET") {
            val reference = decode(path.removePrefix("/checkout/"))
            return send(ex, 200, JSONObject().put("reference", reference).put("status", status(reference)).toString())
        }
        if (ex.requestHeaders.getFirst("Authorization") != SECRET_KEY) return send(ex, 401, answer(false, "Invalid API key"))
        when {
            path.startsWith("/access/v2/transaction/verify/") && method == "GET" -> {
                val reference = decode(path.removePrefix("/access/v2/transaction/verify/"))
                val data = JSONObject().put("reference", reference).put("status", status(reference))
                send(ex, 200, answer(true, "Transaction retrieved").put("data", data).toString())
            }
            path.startsWith("/access/v2/transaction/") && path.endsWith("/cancel") && method == "POST" -> {
                val reference = decode(path.removePrefix("/access/v2/transaction/").removeSuffix("/cancel"))
                if (reference in paid) return send(ex, 400, answer(false, "Transaction already completed").toString())
                cancelled += reference
                send(ex, 200, answer(true, "Transaction cancelled").toString())
            }
            else -> send(ex, 404, answer(false, "Not found: $method $path").toString())
        }
    }

    // LencoPay.getPaid shows the payment and asks this server every 2 s whether it has been paid;
    // a paid reference calls onSuccess, and the Close button calls onClose.
    private fun checkoutScript(ex: HttpExchange): String {
        val base = "http://${ex.requestHeaders.getFirst("Host")}"
        return """
window.LencoPay = {
  getPaid: function (o) {
    document.body.innerHTML = '<div class="msg"><p>Payment ' + o.reference + '</p><p>' + o.currency + ' ' + o.amount +
      '</p><p id="state">Waiting for payment</p><button id="close">Close</button></div>';
    document.getElementById('close').onclick = function () { clearInterval(timer); o.onClose(); };
    var timer = setInterval(function () {
      var x = new XMLHttpRequest();
      x.open('GET', '$base/checkout/' + encodeURIComponent(o.reference) + '?key=' + encodeURIComponent(o.key));
      x.onload = function () {
        var s = JSON.parse(x.responseText).status;
        document.getElementById('state').textContent = s;
        if (s === 'successful') { clearInterval(timer); o.onSuccess({ reference: o.reference }); }
      };
      x.send();
    }, 2000);
  }
};
""".trimIndent()
    }

    private fun answer(status: Boolean, message: String) = JSONObject().put("status", status).put("message", message)

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun send(ex: HttpExchange, code: Int, body: Any, type: String = "application/json") {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        // The checkout page's origin is Lenco's, not this server's.
        ex.responseHeaders.add("Access-Control-Allow-Origin", "*")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
