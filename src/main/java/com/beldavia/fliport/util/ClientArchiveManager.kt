/*
 * Turns a client's Firestore document data into a pretty-printed JSON manifest, stores it as the
 * only "manifest.json" entry of a ZIP file in a cache directory, and reverses both steps. Maps and
 * lists are converted recursively in both directions. Timestamps become tagged objects holding
 * seconds and nanoseconds, which the reverse path recognises by their "_type" marker and rebuilds.
 * Archiving runs createManifestJson then createArchiveZip; restoring runs readArchiveZip then
 * jsonObjectToMap.
 */
package com.beldavia.fliport.util

import com.google.firebase.Timestamp

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import org.json.JSONArray
import org.json.JSONObject

object ClientArchiveManager {

    // ── Firestore → JSON ─────────────────────────────────────────────────────

    private fun toJsonValue(value: Any?): Any = when (value) {
        // Null becomes JSONObject.NULL because putting a plain null into a JSONObject removes the
        // key instead of keeping it.
        null                         -> JSONObject.NULL
        is Map<*, *>                 -> {
            val obj = JSONObject()
            @Suppress("UNCHECKED_CAST")
            (value as Map<String, Any?>).forEach { (k, v) -> obj.put(k, toJsonValue(v)) }
            obj
        }
        is List<*>                   -> {
            val arr = JSONArray()
            value.forEach { arr.put(toJsonValue(it)) }
            arr
        }
        is Timestamp                 -> JSONObject().apply {
            put("_type", "Timestamp")
            put("_sec", value.seconds)
            put("_ns",  value.nanoseconds)
        }
        else                         -> value
    }

    private fun mapToJsonObject(map: Map<String, Any?>): JSONObject {
        val obj = JSONObject()
        map.forEach { (k, v) -> obj.put(k, toJsonValue(v)) }
        return obj
    }

    // ── Manifest ─────────────────────────────────────────────────────────────

    fun createManifestJson(
        clientId: String,
        client:   Map<String, Any?>,
        projects: List<Pair<String, Map<String, Any?>>>,
        tasks:    List<Pair<String, Map<String, Any?>>>,
        quotes:   List<Pair<String, Map<String, Any?>>>,
        files:    List<Pair<String, Map<String, Any?>>>,
        messages: List<Pair<String, Map<String, Any?>>>,
        thread:   Pair<String, Map<String, Any?>>?
    ): String {
        // Adds the document ID under "_docId"; because the right side of Map plus wins, an
        // existing "_docId" field in the data is overwritten by the ID.
        fun docsArray(list: List<Pair<String, Map<String, Any?>>>): JSONArray {
            val arr = JSONArray()
            list.forEach { (id, data) ->
                arr.put(mapToJsonObject(data + mapOf("_docId" to id)))
            }
            return arr
        }

        // "archivedAt" is epoch milliseconds at call time, and toString(2) indents the output by
        // two spaces.
        return JSONObject().apply {
            put("version",    "1.0")
            put("archivedAt", System.currentTimeMillis())
            put("clientId",   clientId)
            put("client",     mapToJsonObject(client))
            put("projects",   docsArray(projects))
            put("tasks",      docsArray(tasks))
            put("quotes",     docsArray(quotes))
            put("files",      docsArray(files))
            put("messages",   docsArray(messages))
            // The thread key is left out entirely when no thread is given.
            thread?.let { put("thread", mapToJsonObject(it.second + mapOf("_docId" to it.first))) }
        }.toString(2)
    }

    // ── ZIP compression ──────────────────────────────────────────────────────

    fun createArchiveZip(jsonContent: String, clientName: String, cacheDir: File): File {
        // Every character other than letters, digits, underscore and hyphen becomes an underscore,
        // so "Ann & Co." becomes "Ann___Co_".
        val safe = clientName.replace(Regex("[^a-zA-Z0-9_\\-]"), "_")
        // The millisecond suffix gives repeated archives of the same client different file names.
        val zipFile = File(cacheDir, "archive_${safe}_${System.currentTimeMillis()}.zip")
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile), 8192)).use { zos ->
            zos.putNextEntry(ZipEntry("manifest.json"))
            zos.write(jsonContent.toByteArray(Charsets.UTF_8))
            zos.closeEntry()
        }
        return zipFile
    }

    // ── Unarchive: ZIP → JSONObject ──────────────────────────────────────────

    fun readArchiveZip(zipFile: File): JSONObject? = runCatching {
        // Any failure, such as a missing file, a bad ZIP or bad JSON, is caught by runCatching and
        // yields null.
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile), 8192)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (entry.name == "manifest.json") {
                    // This return leaves readArchiveZip directly through the inline lambdas, and
                    // use still closes the stream.
                    return JSONObject(String(zis.readBytes(), Charsets.UTF_8))
                }
                entry = zis.nextEntry
            }
            // Reaching the end without a "manifest.json" entry yields null.
            null
        }
    }.getOrNull()

    // ── Unarchive: JSON → Firestore map ──────────────────────────────────────

    fun jsonObjectToMap(obj: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        obj.keys().forEach { key -> map[key] = fromJsonValue(obj.get(key)) }
        return map
    }

    private fun fromJsonValue(value: Any?): Any? = when {
        value == JSONObject.NULL -> null
        // optString gives an empty string when "_type" is absent, so only tagged objects become
        // Timestamps and all others become maps.
        value is JSONObject      -> if (value.optString("_type") == "Timestamp")
            Timestamp(value.getLong("_sec"), value.getInt("_ns"))
        else
            jsonObjectToMap(value)
        // Arrays come back as Kotlin lists with each element converted recursively.
        value is JSONArray       -> (0 until value.length()).map { fromJsonValue(value.get(it)) }
        else                     -> value
    }
}
