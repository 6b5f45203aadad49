package com.beldavia.fliport

import android.app.Application
import com.beldavia.fliport.util.FirebaseConfigStore
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/** The application class named in the manifest. */
class FlipportApp : Application() {
    // The admin's saved override, if any, replaces the compiled Firebase project.
    override fun onCreate() {
        super.onCreate()
        val config = FirebaseConfigStore.load(this)
        if (config != FirebaseConfigStore.DEFAULT) {
            FirebaseApp.initializeApp(
                this,
                FirebaseOptions.Builder()
                    .setApiKey(config.apiKey)
                    .setApplicationId(config.appId)
                    .setProjectId(config.projectId)
                    .setStorageBucket(config.storageBucket)
                    .setDatabaseUrl(config.databaseUrl)
                    .build(),
            )
        }
    }

    companion object {
        /** Whether the signed-in session is the admin's; set at sign-in, restore and logout. */
        @Volatile
        var isAdminSession: Boolean = false
            private set

        fun setAdminSession(isAdmin: Boolean) {
            isAdminSession = isAdmin
        }
    }
}
