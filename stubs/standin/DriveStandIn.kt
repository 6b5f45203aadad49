// Stand-in for Google Drive's servers: the Drive REST API v3 (www.googleapis.com: files list/search,
// folder create, multipart upload, metadata, alt=media download) and the OAuth token endpoint
// (oauth2.googleapis.com/token, refresh_token grant), which can't be reached from here. A JDK
// HttpServer on a free 127.0.0.1 port; files and folders are kept in memory, bytes and all.
// start() sets the system properties fliport.drive.apiUrl and fliport.drive.oauthUrl that
// GoogleDriveRepository reads.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

object DriveStandIn {
    const val API_PROPERTY = "fliport.drive.apiUrl"
    const val OAUTH_PROPERTY = "fliport.drive.oauthUrl"
    private const val FOLDER = "application/vnd.google-apps.folder"

    /** The one OAuth client this Drive knows; paste [credentialsJson] into the admin's Drive settings. */
    const val CLIENT_ID = "standin-client.apps.example"
    const val CLIENT_SECRET = "standin-secret"
    const val REFRESH_TOKEN = "standin-refresh-token"
    val credentialsJson: String
        get() = JSONObject().put("client_id", CLIENT_ID).put("client_secret", CLIENT_SECRET)
            .put("refresh_token", REFRESH_TOKEN).toString()

    class StoredFile(val id: String, val name: String, val mimeType: String, val parents: List<String>, val bytes: ByteArray?)

    private val files = ConcurrentHashMap<String, StoredFile>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private var server: HttpServer? = null

    /** Starts the server once and returns its base URL, e.g. http://127.0.0.1:41234. */
    @Synchronized
    fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { e -> send(ex, 500, error(500, e.toString())) } }
            it.start()
            server = it
        }
        val base = "http://127.0.0.1:${s.address.port}"
        System.setProperty(API_PROPERTY, base)
        System.setProperty(OAUTH_PROPERTY, base)
        return base
    }

    /** What the Drive holds, for checks: every stored file and folder. */
    fun files(): List<StoredFile> = files.values.toList()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = params(ex.requestURI.rawQuery)
        val method = ex.requestMethod
        if (path == "/token" && method == "POST") return token(ex)
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (auth == null || auth !in tokens) return send(ex, 401, error(401, "Invalid Credentials"))
        when {
            // Only multipart uploads are served here; a media or resumable upload falls through to
            // the 404 below, while Drive accepts all three.
            path == "/upload/drive/v3/files" && method == "POST" && query["uploadType"] == "multipart" -> upload(ex)
            // The fields parameter is ignored, so every answer carries all of kind, id, name,
            // mimeType, parents, webViewLink and size, unlike Drive, which returns only the fields
            // asked for.
            path == "/drive/v3/files" && method == "GET" -> list(ex, query["q"].orEmpty())
            path == "/drive/v3/files" && method == "POST" -> {
                val meta = JSONObject(String(ex.requestBody.readBytes()))
                create(ex, meta, null, meta.optString("mimeType"))
            }
            path.startsWith("/drive/v3/files/") && method == "GET" -> {
                val f = files[URLDecoder.decode(path.removePrefix("/drive/v3/files/"), "UTF-8")]
                    ?: return send(ex, 404, error(404, "File not found"))
                when {
                    query["alt"] != "media" -> send(ex, 200, json(f).toString())
                    f.bytes == null -> send(ex, 403, error(403, "Only files with binary content can be downloaded."))
                    else -> send(ex, 200, f.bytes, f.mimeType)
                }
            }
            else -> send(ex, 404, error(404, "Not found: $method $path"))
        }
    }

    private fun token(ex: HttpExchange) {
        val form = params(String(ex.requestBody.readBytes()))
        if (form["grant_type"] != "refresh_token" || form["client_id"] != CLIENT_ID ||
            form["client_secret"] != CLIENT_SECRET || form["refresh_token"] != REFRESH_TOKEN
        ) return send(ex, 400, JSONObject().put("error", "invalid_grant").toString())
        // Tokens made here never expire, whatever expires_in says, unlike Drive's OAuth, where an
        // access token stops working after that many seconds.
        val token = "ya29.standin-" + UUID.randomUUID()
        tokens += token
        send(ex, 200, JSONObject().put("access_token", token).put("expires_in", 3599).put("token_type", "Bearer").toString())
    }

    private fun upload(ex: HttpExchange) {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return send(ex, 400, error(400, "Missing multipart boundary"))
        val parts = multipart(ex.requestBody.readBytes(), boundary)
        if (parts.size != 2) return send(ex, 400, error(400, "Expected metadata and media parts"))
        val meta = JSONObject(String(parts[0].second))
        val type = meta.optString("mimeType").ifEmpty {
            parts[1].first.takeUnless { it.isEmpty() || it == "application/octet-stream" }
                ?: URLConnection.guessContentTypeFromName(meta.optString("name")) ?: "application/octet-stream"
        }
        create(ex, meta, parts[1].second, type)
    }

    private fun create(ex: HttpExchange, meta: JSONObject, bytes: ByteArray?, mimeType: String) {
        val parents = meta.optJSONArray("parents")?.let { a -> List(a.length()) { a.getString(it) } } ?: listOf("root")
        val missing = parents.firstOrNull { it != "root" && files[it]?.mimeType != FOLDER }
        if (missing != null) return send(ex, 404, error(404, "File not found: $missing."))
        val f = StoredFile(UUID.randomUUID().toString().replace("-", ""), meta.optString("name", "Untitled"),
            mimeType.ifEmpty { "application/octet-stream" }, parents, if (mimeType == FOLDER) null else bytes ?: ByteArray(0))
        files[f.id] = f
        send(ex, 200, json(f).toString())
    }

    // Supports the clauses the app sends, joined by "and": name = '..', '..' in parents,
    // mimeType = / != '..', trashed = false|true.
    private fun list(ex: HttpExchange, q: String) {
        val str = "'((?:[^'\\\\]|\\\\.)*)'"
        val clauses = listOf(
            Pattern.compile("name\\s*=\\s*$str"), Pattern.compile("$str\\s+in\\s+parents"),
            Pattern.compile("mimeType\\s*(!?=)\\s*$str"), Pattern.compile("trashed\\s*=\\s*(true|false)")
        )
        val tests = mutableListOf<(StoredFile) -> Boolean>()
        val space = Pattern.compile("\\s*").matcher(q)
        fun skip(at: Int) = space.region(at, q.length).let { it.lookingAt(); it.end() }
        var i = skip(0)
        // Any other clause, an or, a not or parentheses gives 400 here, though Drive's query
        // language accepts them.
        while (i < q.length) {
            val hit = clauses.withIndex().firstNotNullOfOrNull { (k, p) ->
                p.matcher(q).region(i, q.length).takeIf { it.lookingAt() }?.let { k to it }
            } ?: return send(ex, 400, error(400, "Invalid Value: q"))
            val (k, mm) = hit
            fun lit(g: Int) = mm.group(g).replace("\\'", "'").replace("\\\\", "\\")
            tests.add(when (k) {
                0 -> lit(1).let { n -> { f: StoredFile -> f.name == n } }
                1 -> lit(1).let { p -> { f: StoredFile -> p in f.parents } }
                2 -> lit(2).let { t -> val eq = mm.group(1) == "="; { f: StoredFile -> (f.mimeType == t) == eq } }
                else -> if (mm.group(1) == "true") { _: StoredFile -> false } else { _: StoredFile -> true }
            })
            i = skip(mm.end())
            if (i < q.length) {
                if (!q.startsWith("and", i)) return send(ex, 400, error(400, "Invalid Value: q"))
                i = skip(i + 3)
            }
        }
        // All matches come back in one page with no nextPageToken, unlike Drive, which pages
        // results and gives 100 per page by default.
        val found = files.values.filter { f -> tests.all { it(f) } }
        send(ex, 200, JSONObject().put("files", JSONArray(found.map { json(it) })).toString())
    }

    private fun json(f: StoredFile) = JSONObject()
        .put("kind", "drive#file").put("id", f.id).put("name", f.name).put("mimeType", f.mimeType)
        .put("parents", JSONArray(f.parents))
        .put("webViewLink", if (f.bytes == null) "https://drive.google.com/drive/folders/${f.id}" else "https://drive.google.com/file/d/${f.id}/view?usp=drivesdk")
        .apply { if (f.bytes != null) put("size", f.bytes.size.toString()) }

    private fun multipart(body: ByteArray, boundary: String): List<Pair<String, ByteArray>> {
        val delim = "--$boundary".toByteArray()
        val parts = mutableListOf<Pair<String, ByteArray>>()
        var at = indexOf(body, delim, 0)
        while (at >= 0) {
            val start = at + delim.size
            if (body.size >= start + 2 && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            val next = indexOf(body, "\r\n".toByteArray() + delim, headEnd)
            if (headEnd < 0 || next < 0) break
            val headers = String(body, start, headEnd - start)
            val type = Regex("(?im)^content-type:\\s*([^;\\r\\n]+)").find(headers)?.groupValues?.get(1)?.trim().orEmpty()
            parts += type to body.copyOfRange(headEnd + 4, next)
            at = next + 2
        }
        return parts
    }

    private fun indexOf(a: ByteArray, b: ByteArray, from: Int): Int {
        if (from < 0) return -1
        outer@ for (i in from..a.size - b.size) {
            for (j in b.indices) if (a[i + j] != b[j]) continue@outer
            return i
        }
        return -1
    }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    private fun error(code: Int, message: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString()

    private fun send(ex: HttpExchange, code: Int, body: String) = send(ex, code, body.toByteArray(), "application/json; charset=UTF-8")

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
        ex.close()
    }
}
