// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging):
// the Service an app extends to get new tokens and incoming messages. Nothing calls it from a
// server here; a test creates the service (e.g. with Robolectric) and calls these methods.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
