// Stand-in for FirebaseApp and FirebaseOptions (Firebase core), with only the members the app calls.
// Before initializeApp, the compiled (default) project is served; initializeApp(context, options)
// makes options' project the one whose stores the Firestore and Auth stand-ins serve, as a start
// with an override does. clearInstancesForTest() forgets it again, as a new process does.
package com.google.firebase

import android.content.Context

class FirebaseOptions private constructor(
    val apiKey: String,
    val applicationId: String,
    val projectId: String?,
    val storageBucket: String?,
    val databaseUrl: String?,
) {
    class Builder {
        private var apiKey = ""
        private var applicationId = ""
        private var projectId: String? = null
        private var storageBucket: String? = null
        private var databaseUrl: String? = null

        fun setApiKey(apiKey: String) = apply { this.apiKey = apiKey }
        fun setApplicationId(applicationId: String) = apply { this.applicationId = applicationId }
        fun setProjectId(projectId: String?) = apply { this.projectId = projectId }
        fun setStorageBucket(storageBucket: String?) = apply { this.storageBucket = storageBucket }
        fun setDatabaseUrl(databaseUrl: String?) = apply { this.databaseUrl = databaseUrl }
        fun build() = FirebaseOptions(apiKey, applicationId, projectId, storageBucket, databaseUrl)
    }
}

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        @Volatile
        private var app: FirebaseApp? = null

        /** The project whose stores are served now; "" is the compiled project. */
        internal val projectId: String get() = app?.options?.projectId.orEmpty()

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp = FirebaseApp(options).also { app = it }

        @JvmStatic
        fun clearInstancesForTest() {
            app = null
        }
    }
}
