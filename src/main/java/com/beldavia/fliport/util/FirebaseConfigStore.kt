package com.beldavia.fliport.util

import android.content.Context

/**
 * The admin's override of the compiled Firebase project, kept in shared preferences. A blank field
 * means the compiled value ([DEFAULT]) is used.
 */
object FirebaseConfigStore {

    data class FirebaseConfig(
        val apiKey: String = "",
        val appId: String = "",
        val projectId: String = "",
        val storageBucket: String = "",
        val databaseUrl: String = "",
    )

    // The compiled project: this build has no google-services.json, so every field is blank.
    val DEFAULT = FirebaseConfig()

    private const val PREFS = "firebase_config"

    fun save(context: Context, config: FirebaseConfig) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("apiKey", config.apiKey)
            .putString("appId", config.appId)
            .putString("projectId", config.projectId)
            .putString("storageBucket", config.storageBucket)
            .putString("databaseUrl", config.databaseUrl)
            .apply()
    }

    /** The saved override; a field never saved reads as [DEFAULT]'s. */
    fun load(context: Context): FirebaseConfig {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return FirebaseConfig(
            prefs.getString("apiKey", null) ?: DEFAULT.apiKey,
            prefs.getString("appId", null) ?: DEFAULT.appId,
            prefs.getString("projectId", null) ?: DEFAULT.projectId,
            prefs.getString("storageBucket", null) ?: DEFAULT.storageBucket,
            prefs.getString("databaseUrl", null) ?: DEFAULT.databaseUrl,
        )
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
