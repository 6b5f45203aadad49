/*
 * Persists app configuration, session state, per-user "seen" id sets, remembered sign-in accounts
 * and per-client folder settings in one preferences DataStore reached through context.dataStore.
 * Reads come out either as Flows that map each preferences snapshot to a value, with a default for
 * absent keys, or as suspend getters that take only the first snapshot. Writes go through
 * DataStore edit blocks, so each method's changes land together in one transaction. Remembered
 * accounts and folder configs are stored as JSON strings that are parsed and rebuilt on every
 * edit, and a parse failure falls back to an empty result instead of throwing.
 */
package com.beldavia.fliport.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.beldavia.fliport.model.AdminSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

// Class that handles saving and retrieving app configuration (like Drive Folder ID and credentials) using DataStore.
class PreferencesRepository(private val context: Context) {

    /**
     * The strings passed to these key builders are the names values are stored under, so renaming
     * one makes values already saved under the old name unreachable.
     */
    companion object {
        val DRIVE_FOLDER_ID = stringPreferencesKey("drive_folder_id")
        val DRIVE_CREDENTIALS = stringPreferencesKey("drive_credentials_json")
        val ADMIN_PASSWORD = stringPreferencesKey("admin_password")
        val LENCO_SECRET_KEY = stringPreferencesKey("lenco_secret_key")
        val LOGGED_IN_USER_ID = stringPreferencesKey("logged_in_user_id")
        val LOGGED_IN_USER_ROLE = stringPreferencesKey("logged_in_user_role")
        val LAST_RECALC_AT = longPreferencesKey("last_recalc_at")
        val WALKTHROUGH_DONE = stringPreferencesKey("walkthrough_done")
        val LAST_ADMIN_TAB = stringPreferencesKey("last_admin_tab")
        val VIEW_AS_CLIENT_ID = stringPreferencesKey("view_as_client_id")
        val VIEW_AS_CLIENT_NAME = stringPreferencesKey("view_as_client_name")
        val FOLDER_CONFIGS_JSON = stringPreferencesKey("folder_configs_json")
        val REMEMBERED_ACCOUNTS_JSON = stringPreferencesKey("remembered_accounts_json")
        val BYPASSED_UPDATE_VERSION_CODE = intPreferencesKey("bypassed_update_version_code")
        val SEEN_FILE_IDS = stringSetPreferencesKey("seen_file_ids")
        val SEEN_TASK_IDS = stringSetPreferencesKey("seen_task_ids")
        val ADMIN_SEEN_FILE_IDS = stringSetPreferencesKey("admin_seen_file_ids")
        val ADMIN_SEEN_TASK_IDS = stringSetPreferencesKey("admin_seen_task_ids")
        val ADMIN_SEEN_CLIENT_IDS = stringSetPreferencesKey("admin_seen_client_ids")
        /**
         * Applied in saveRememberedAccount after the new entry is prepended, which bounds the size
         * of the stored JSON array.
         */
        const val MAX_REMEMBERED_ACCOUNTS = 10
    }

    // ── Drive settings ─────────────────────────────────────────────────────────

    val driveSettings: Flow<AdminSettings> = context.dataStore.data.map { prefs ->
        AdminSettings(
            driveRootFolderId = prefs[DRIVE_FOLDER_ID] ?: "",
            driveCredentialsJson = prefs[DRIVE_CREDENTIALS] ?: "",
            adminPassword = prefs[ADMIN_PASSWORD] ?: ""
        )
    }

    // ── Secret settings ───────────────────────────────────────────────────────

    val secretSettings: Flow<AdminSettings> = context.dataStore.data.map { prefs ->
        AdminSettings(lencoSecretKey = prefs[LENCO_SECRET_KEY] ?: "")
    }

    /**
     * Same flow as driveSettings, so it never reads LENCO_SECRET_KEY; that value is only available
     * through secretSettings.
     */
    val adminSettings: Flow<AdminSettings> = driveSettings

    // ── Session ────────────────────────────────────────────────────────────────

    val loggedInUserId: Flow<String?> = context.dataStore.data.map { it[LOGGED_IN_USER_ID] }

    val loggedInUserRole: Flow<String?> = context.dataStore.data.map { it[LOGGED_IN_USER_ROLE] }

    /**
     * WALKTHROUGH_DONE is a string key, so only the exact string "true" counts; an absent key or
     * any other text reads as false.
     */
    val walkthroughDone: Flow<Boolean> = context.dataStore.data.map { it[WALKTHROUGH_DONE] == "true" }

    val lastAdminTab: Flow<String?> = context.dataStore.data.map { it[LAST_ADMIN_TAB] }

    val viewAsClientId: Flow<String?> = context.dataStore.data.map { it[VIEW_AS_CLIENT_ID] }

    val viewAsClientName: Flow<String?> = ViewAsClientNameFlow(context.dataStore.data)

    // ── Multi-account memory ──────────────────────────────────────────────────

    val rememberedAccounts: Flow<List<RememberedAccount>> = RememberedAccountsFlow(context.dataStore.data, this)

    /**
     * Email is required, while name, photoUrl and lastUsedAt default to "", "" and 0, and the
     * result is sorted newest first. One bad entry empties the whole list rather than being
     * skipped, e.g. [{"email":"a@b"},{"name":"x"}] gives [] because getString("email") throws on
     * the second object.
     */
    internal fun parseRememberedAccounts(raw: String): List<RememberedAccount> = try {
        val arr = JSONArray(raw)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            RememberedAccount(
                email      = o.getString("email"),
                name       = o.optString("name", ""),
                photoUrl   = o.optString("photoUrl", ""),
                lastUsedAt = o.optLong("lastUsedAt", 0L)
            )
        }.sortedByDescending { it.lastUsedAt }
    } catch (_: Exception) { emptyList() }

    suspend fun saveRememberedAccount(email: String, name: String, photoUrl: String) {
        val cleanEmail = email.trim().lowercase()
        // An email that is blank after trimming writes nothing.
        if (cleanEmail.isBlank()) return
        context.dataStore.edit { prefs ->
            val current = parseRememberedAccounts(prefs[REMEMBERED_ACCOUNTS_JSON] ?: "[]")
            // The account is stamped with the current time and placed first, any older entry with
            // the same email is dropped, then the list is cut to MAX_REMEMBERED_ACCOUNTS. Since
            // current is sorted by lastUsedAt descending, the least recently used fall off: with
            // 10 stored and a new email, the new one plus the 9 most recent remain.
            val updated = (listOf(RememberedAccount(cleanEmail, name, photoUrl, System.currentTimeMillis())) +
                current.filter { it.email != cleanEmail }).take(MAX_REMEMBERED_ACCOUNTS)
            // Field names must match the ones parseRememberedAccounts reads back.
            val arr = JSONArray()
            for (acc in updated) {
                arr.put(JSONObject().apply {
                    put("email", acc.email); put("name", acc.name)
                    put("photoUrl", acc.photoUrl); put("lastUsedAt", acc.lastUsedAt)
                })
            }
            prefs[REMEMBERED_ACCOUNTS_JSON] = arr.toString()
        }
    }

    suspend fun removeRememberedAccount(email: String) {
        val cleanEmail = email.trim().lowercase()
        context.dataStore.edit { prefs ->
            val current = parseRememberedAccounts(prefs[REMEMBERED_ACCOUNTS_JSON] ?: "[]")
            val updated = current.filter { it.email != cleanEmail }
            val arr = JSONArray()
            for (acc in updated) {
                arr.put(JSONObject().apply {
                    put("email", acc.email); put("name", acc.name)
                    put("photoUrl", acc.photoUrl); put("lastUsedAt", acc.lastUsedAt)
                })
            }
            prefs[REMEMBERED_ACCOUNTS_JSON] = arr.toString()
        }
    }

    /**
     * Reads as 0 until a version code has been saved.
     */
    val bypassedUpdateVersionCode: Flow<Int> = context.dataStore.data.map { it[BYPASSED_UPDATE_VERSION_CODE] ?: 0 }

    suspend fun setBypassedUpdateVersionCode(versionCode: Int) {
        context.dataStore.edit { setBypassedUpdateVersionCode(it, versionCode) }
    }

    suspend fun saveLastAdminTab(tab: String) {
        context.dataStore.edit { saveLastAdminTab(it, tab) }
    }

    suspend fun saveViewAs(clientId: String, clientName: String) {
        context.dataStore.edit { saveViewAs(it, clientId, clientName) }
    }

    /**
     * Both keys are removed in one edit so a client id and name never outlive each other.
     */
    suspend fun clearViewAs() {
        context.dataStore.edit { prefs ->
            prefs.remove(VIEW_AS_CLIENT_ID)
            prefs.remove(VIEW_AS_CLIENT_NAME)
        }
    }

    /**
     * Returns a single snapshot, or null when unset, instead of observing changes like
     * viewAsClientId.
     */
    suspend fun getViewAsClientId(): String? = context.dataStore.data.map { it[VIEW_AS_CLIENT_ID] }.first()

    suspend fun getViewAsClientName(): String? = context.dataStore.data.map { it[VIEW_AS_CLIENT_NAME] }.first()

    // ── "New" tracking (seen sets) ─────────────────────────────────────────────

    val seenFileIds: Flow<Set<String>> = context.dataStore.data.map { it[SEEN_FILE_IDS] ?: emptySet() }

    val seenTaskIds: Flow<Set<String>> = context.dataStore.data.map { it[SEEN_TASK_IDS] ?: emptySet() }

    /**
     * Writes the previous set plus the id, or a one-element set when none exists; marking an id
     * already present leaves the set unchanged, and no method here removes ids.
     */
    suspend fun markFileSeen(id: String) {
        context.dataStore.edit { it[SEEN_FILE_IDS] = (it[SEEN_FILE_IDS] ?: emptySet()) + id }
    }

    suspend fun markTaskSeen(id: String) {
        context.dataStore.edit { markTaskSeen(it, id) }
    }

    /**
     * These admin sets use their own keys, so marking an id through an admin method does not mark
     * it in seenFileIds or seenTaskIds, and the reverse also holds.
     */
    val adminSeenFileIds: Flow<Set<String>> = context.dataStore.data.map { it[ADMIN_SEEN_FILE_IDS] ?: emptySet() }

    val adminSeenTaskIds: Flow<Set<String>> = context.dataStore.data.map { it[ADMIN_SEEN_TASK_IDS] ?: emptySet() }

    val adminSeenClientIds: Flow<Set<String>> = context.dataStore.data.map { it[ADMIN_SEEN_CLIENT_IDS] ?: emptySet() }

    suspend fun adminMarkFileSeen(id: String) {
        context.dataStore.edit { it[ADMIN_SEEN_FILE_IDS] = (it[ADMIN_SEEN_FILE_IDS] ?: emptySet()) + id }
    }

    suspend fun adminMarkTaskSeen(id: String) {
        context.dataStore.edit { it[ADMIN_SEEN_TASK_IDS] = (it[ADMIN_SEEN_TASK_IDS] ?: emptySet()) + id }
    }

    suspend fun adminMarkClientSeen(id: String) {
        context.dataStore.edit { it[ADMIN_SEEN_CLIENT_IDS] = (it[ADMIN_SEEN_CLIENT_IDS] ?: emptySet()) + id }
    }

    suspend fun markWalkthroughDone() {
        context.dataStore.edit { markWalkthroughDone(it) }
    }

    /**
     * ADMIN_PASSWORD is written in the same transaction as the delegated drive settings write, so
     * collectors of driveSettings see both changes together.
     */
    suspend fun saveDriveSettings(settings: AdminSettings) {
        context.dataStore.edit { prefs ->
            saveDriveSettings(prefs, settings)
            prefs[ADMIN_PASSWORD] = settings.adminPassword
        }
    }

    /**
     * Touches only LENCO_SECRET_KEY, leaving the drive settings and password as they were.
     */
    suspend fun saveSecretSettings(settings: AdminSettings) {
        context.dataStore.edit { prefs ->
            prefs[LENCO_SECRET_KEY] = settings.lencoSecretKey
        }
    }

    /**
     * Id and role are written together so a reader of one always finds its matching other.
     */
    suspend fun saveSession(userId: String, role: String) {
        context.dataStore.edit { prefs ->
            prefs[LOGGED_IN_USER_ID] = userId
            prefs[LOGGED_IN_USER_ROLE] = role
        }
    }

    /**
     * Null until saveLastRecalcAt has run once.
     */
    suspend fun getLastRecalcAt(): Long? = context.dataStore.data.map { it[LAST_RECALC_AT] }.first()

    suspend fun saveLastRecalcAt(time: Long) {
        context.dataStore.edit { it[LAST_RECALC_AT] = time }
    }

    /**
     * The stored JSON maps each client id to an object with optional "overrides", "descs" and
     * "locked" sections. A missing client gives an empty config, and any malformed field discards
     * all three parts, e.g. a color stored as "red" makes getLong throw and the catch returns
     * empty maps and an empty set.
     */
    suspend fun loadFolderConfig(clientId: String): FolderConfig {
        val raw = FolderConfigJsonFlow(context.dataStore.data).first()
        return try {
            val root = JSONObject(raw)
            // This return exits loadFolderConfig directly, inside the try.
            if (!root.has(clientId)) return FolderConfig(emptyMap(), emptyMap(), emptySet())
            val client = root.getJSONObject(clientId)
            val overrides = mutableMapOf<String, Pair<String, Long>>()
            if (client.has("overrides")) {
                val o = client.getJSONObject("overrides")
                o.keys().forEach { fid ->
                    val entry = o.getJSONObject(fid)
                    // Each override is read back as a label and a color held as a Long, matching
                    // what saveFolderConfig writes.
                    overrides[fid] = Pair(entry.getString("label"), entry.getLong("color"))
                }
            }
            val descs = mutableMapOf<String, String>()
            if (client.has("descs")) {
                val d = client.getJSONObject("descs")
                d.keys().forEach { fid -> descs[fid] = d.getString(fid) }
            }
            val locked = mutableSetOf<String>()
            if (client.has("locked")) {
                val l = client.getJSONArray("locked")
                for (i in 0 until l.length()) locked.add(l.getString(i))
            }
            FolderConfig(overrides, descs, locked)
        } catch (_: Exception) { FolderConfig(emptyMap(), emptyMap(), emptySet()) }
    }

    /**
     * Overrides and descs are keyed by the same ids used in the stored JSON, and locked lists ids
     * from that set.
     */
    data class FolderConfig(
        val overrides: Map<String, Pair<String, Long>>,
        val descs: Map<String, String>,
        val locked: Set<String>
    )

    /**
     * Replaces the client's whole entry with the given config, so a section left empty is stored
     * empty; other clients' entries are kept. If the existing JSON cannot be parsed it is replaced
     * by a new object, which drops every other client's entry.
     */
    suspend fun saveFolderConfig(clientId: String, config: FolderConfig) {
        context.dataStore.edit { prefs ->
            val root = try {
                JSONObject(prefs[FOLDER_CONFIGS_JSON] ?: "{}")
            } catch (_: Exception) { JSONObject() }
            val overrides = JSONObject()
            config.overrides.forEach { (fid, entry) ->
                overrides.put(fid, JSONObject().apply {
                    put("label", entry.first); put("color", entry.second)
                })
            }
            val descs = JSONObject()
            config.descs.forEach { (fid, desc) -> descs.put(fid, desc) }
            val client = JSONObject().apply {
                put("overrides", overrides)
                put("descs", descs)
                // Array order follows the set's iteration order, and loading rebuilds a set so
                // order is not relied on.
                put("locked", JSONArray(config.locked.toList()))
            }
            root.put(clientId, client)
            prefs[FOLDER_CONFIGS_JSON] = root.toString()
        }
    }

    /**
     * Only the id and role are removed; view-as, seen sets, remembered accounts and settings stay
     * stored.
     */
    suspend fun clearSession() {
        context.dataStore.edit { prefs ->
            prefs.remove(LOGGED_IN_USER_ID)
            prefs.remove(LOGGED_IN_USER_ROLE)
        }
    }
}
