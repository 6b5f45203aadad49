/*
 * Feeds data pushes straight to FliportMessagingService under Robolectric and reads the posted
 * notifications back from the shadow NotificationManager by title. One test sets
 * ActiveInbox.threadId as the open thread and expects that thread's push to post nothing. The
 * other queues a task approval push through FirebaseRepository and delivers exactly what the queue
 * stored. It then launches MainActivity with the tapped notification's intent.
 */
package com.beldavia.fliport.util

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.MainActivity
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.UserStatus
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Pushes handed to the app's messaging service, the notifications they post and where a tap on one leads. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1800dp")
class NotificationsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = FirebaseFirestore.getInstance()
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    private fun deliver(data: Map<String, String>) =
        Robolectric.buildService(FliportMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))

    private fun posted(title: String): Notification? =
        shadowOf(nm).allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title }

    private fun awaitTrue(check: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    @Test
    fun aMessageShowsOnItsChannelButNotForTheThreadThatIsOpen() {
        // Starting MainActivity once creates the app's notification channels, which the next line
        // checks.
        ActivityScenario.launch(MainActivity::class.java).close()
        assertNotNull(nm.getNotificationChannel(NotificationHelper.CHANNEL_MESSAGES))

        // A push whose targetId equals the open thread id is expected to post nothing; the finally
        // block resets it so the shared value does not carry into other tests.
        ActiveInbox.threadId = "admin_c_luz"
        try {
            deliver(mapOf("title" to "Luz (open)", "body" to "Seen already", "channel" to NotificationHelper.CHANNEL_MESSAGES, "targetId" to "admin_c_luz"))
            deliver(mapOf("title" to "Rio", "body" to "New cut", "channel" to NotificationHelper.CHANNEL_MESSAGES, "targetId" to "admin_c_rio"))
            // Only the second push is awaited; once it has posted, the open thread's push must be
            // absent.
            awaitTrue { posted("Rio") != null }
        } finally {
            ActiveInbox.threadId = null
        }
        assertEquals(NotificationHelper.CHANNEL_MESSAGES, posted("Rio")!!.channelId)
        assertNull(posted("Luz (open)"))
    }

    @Test
    fun aTaskApprovalPushTappedOpensTheClientsTasks() {
        db.collection("users").document("c_pia").set(AppUser(id = "c_pia", name = "Pia Films", email = "pia@example.com", status = UserStatus.ACTIVE))
        db.collection("projects").document("p_pia").set(Project(id = "p_pia", title = "Pia Teaser", clientId = "c_pia"))
        runBlocking {
            PreferencesRepository(app).markWalkthroughDone()
            PreferencesRepository(app).saveSession("c_pia", "CLIENT")
            // Writes a document to pushQueue addressed to c_pia, which is read back below.
            FirebaseRepository().queueTaskApprovalPush("c_pia", "Teaser ready for review", "Please approve the teaser.")
        }
        // What the queued push carries is what reaches the device.
        @Suppress("UNCHECKED_CAST")
        val push = db.collection("pushQueue").whereEqualTo("to", "c_pia").get().result.documents.single().get("data") as Map<String, String>
        deliver(push)
        awaitTrue { posted("Teaser ready for review") != null }

        // The notification's contentIntent is a PendingIntent, and its saved Intent launches
        // MainActivity; use closes the scenario afterwards. The empty tasks message shows that the
        // tap led to the client's tasks.
        ActivityScenario.launch<MainActivity>(shadowOf(posted("Teaser ready for review")!!.contentIntent).savedIntent).use {
            awaitTrue { compose.onAllNodesWithText("No tasks yet").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
