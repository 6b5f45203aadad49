/*
 * Handles Firebase Cloud Messaging callbacks for the signed-in user. On a token refresh it saves
 * the token and the Android ID on the user's Firestore document, and it also copies them to a
 * shared config document when the user's email is in the admin list. On an incoming message it
 * reads the data payload, falling back to the notification block for the title and body. It then
 * picks a notification ID, drops some chat messages, and passes the result to
 * NotificationHelper.show on an IO coroutine.
 */
package com.beldavia.fliport.util

import android.provider.Settings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FliportMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val user = FirebaseAuth.getInstance().currentUser
        val db = FirebaseFirestore.getInstance()
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        if (user != null) {
            db.collection("users").document(user.uid)
                .set(mapOf("fcmToken" to token, "deviceId" to deviceId), SetOptions.merge())
            // Without an email the admin check is skipped, but the user document has already been
            // written.
            val email = user.email ?: return
            db.collection("settings").document("admin").get()
                .addOnSuccessListener { snap ->
                    val admins = (snap.get("adminEmails") as? List<*>)?.map { it.toString().lowercase() }
                    // Both sides are lowercased, so a stored email matches an admin entry
                    // regardless of case.
                    if (admins?.any { it == email.lowercase() } == true) {
                        db.collection("config").document("admin_fcm")
                            .set(mapOf("token" to token, "deviceId" to deviceId))
                    }
                }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A message with no title in either the data or notification payload is dropped without
        // showing anything.
        val title    = message.data["title"] ?: message.notification?.title ?: return
        val body     = message.data["body"]
            ?: message.notification?.body
            ?: ""
        val channel  = message.data["channel"]  ?: NotificationHelper.CHANNEL_ACTIVITY
        val screen   = message.data["screen"]   ?: ""
        val targetId = message.data["targetId"] ?: ""
        val imageUrl = message.data["imageUrl"] ?: ""
        val btnLabel = message.data["btnLabel"] ?: ""
        val btnAction= message.data["actionUrl"] ?: ""
        val advertId = message.data["advertId"] ?: ""
        val inboxDocId = message.data["inboxDocId"] ?: ""
        val senderId = message.data["senderId"] ?: ""

        // Stable ID from advertId (else inboxDocId); random when neither is available
        val stableKey = if (advertId.isBlank()) inboxDocId else advertId
        val notifId  = if (stableKey.isNotEmpty()) {
            // A hash of zero becomes 1, so the ID is never 0; the same advert always yields the
            // same ID.
            stableKey.hashCode().let { if (it == 0) 1 else it }
        } else {
            // The result ranges from 1 to Int.MAX_VALUE minus 1, which excludes 0.
            Random.nextInt(1, Int.MAX_VALUE)
        }

        // Suppress own messages and messages for the thread that is currently open
        if (channel == NotificationHelper.CHANNEL_MESSAGES) {
            val myUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
            // When signed out, myUid is empty, and the blank check keeps an empty senderId from
            // matching it.
            if (senderId.isNotBlank() && senderId == myUid) return
            if (targetId.isNotEmpty() && ActiveInbox.threadId == targetId) return
        }

        // show runs off the main thread, and this method returns before it finishes.
        CoroutineScope(Dispatchers.IO).launch {
            NotificationHelper.show(
                applicationContext, channel, title, body, screen, targetId,
                imageUrl, btnLabel, btnAction,
                advertId,
                notifId
            )
        }
    }
}
