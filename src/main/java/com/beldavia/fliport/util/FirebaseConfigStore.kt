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

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
