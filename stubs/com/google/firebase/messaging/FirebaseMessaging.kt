// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging): gives
// this app install a registration token, made once per process. Messages are never received from
// a server; a test builds a RemoteMessage and hands it to the app's FirebaseMessagingService.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taskOf
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val installToken = "fcm-" + UUID.randomUUID().toString().replace("-", "")

    val token: Task<String> get() = taskOf { installToken }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
