/*
 * Drives MainActivity as the admin through the clients, chat and projects screens, and checks the
 * effects in Firestore, in DriveStandIn's files and in ActiveInbox. Before each test, DriveStandIn
 * is started and its credentials and a "root" folder are saved as Drive settings. An admin session
 * on the HOME tab is also stored, so each launch opens the admin home, and launchOnTab then
 * switches tabs. Each test seeds its own client ids. After each test, the launched activity is
 * closed and queued preference writes are awaited.
 */
package com.beldavia.fliport.ui.admin

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.BuildConfig
import com.beldavia.fliport.MainActivity
import com.beldavia.fliport.awaitPrefsWritesDone
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.util.ActiveInbox
import com.beldavia.fliport.util.NotificationHelper
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.DriveStandIn

/** The admin's clients, chat and projects screens, driven through MainActivity on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
// Wider than 320dp, a dialog holding a text field never gets idle (robolectric/robolectric#8460).
@Config(qualifiers = "w320dp-h1800dp")
class AdminScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = FirebaseFirestore.getInstance()
    private val prefs = PreferencesRepository(app)

    /**
     * Kept so that closeActivity can close whatever launchOnTab started.
     */
    private var launched: ActivityScenario<MainActivity>? = null

    // A finished test's activity would otherwise stay beside the next one's.
    @After
    fun closeActivity() {
        launched?.close()
        compose.awaitPrefsWritesDone(app)
    }

    @Before
    fun signedInAsAdminOnHome() = runBlocking {
        DriveStandIn.start()
        prefs.saveDriveSettings(AdminSettings(driveRootFolderId = "root", driveCredentialsJson = DriveStandIn.credentialsJson))
        prefs.saveSession(BuildConfig.ADMIN_UID, "ADMIN")
        prefs.saveLastAdminTab(AdminTab.HOME.name)
    }

    private fun client(id: String, name: String) =
        db.collection("users").document(id).set(AppUser(id = id, name = name, email = "$id@example.com", status = UserStatus.ACTIVE))

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun awaitShown(text: String) = compose.waitUntil(15_000) { shown(text) }

    // A check that reads no screen doesn't run the main looper, where the view models' work waits.
    private fun awaitTrue(check: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /**
     * Waits for the home's "Latest files" before picking the tab, and returns the scenario for
     * tests that need the activity itself.
     */
    private fun launchOnTab(tab: String): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java).also { launched = it }
        awaitShown("Latest files")
        compose.onNode(hasText(tab) and isSelectable()).performClick()
        return scenario
    }

    /** Opens the wizard and picks [clientName] as the new project's client. */
    private fun startWizardFor(clientName: String) {
        compose.onNodeWithContentDescription("New project").performClick()
        compose.onNode(hasText("Client") and hasClickAction()).performClick() // read-only: chosen from the menu
        compose.onNode(hasText(clientName) and hasClickAction()).performClick()
    }

    @Test
    fun aClientsChatButtonOpensTheChatAndASentMessageIsStored() {
        client("c_nova", "Nova Studio")
        launchOnTab("Clients")
        awaitShown("Nova Studio")

        // Finds the Chat button within Nova Studio's row, by description among that name's
        // descendants.
        compose.onNode(hasContentDescription("Chat") and hasAnyAncestor(hasText("Nova Studio"))).performClick()
        compose.onNodeWithTag("chat_input").performTextInput("The cut is ready")
        compose.onNodeWithTag("chat_send").performClick()

        // The thread id joins "admin" and the client id, and the admin's message is stored with
        // senderId "admin".
        awaitTrue {
            db.collection("threads").document("admin_c_nova").collection("messages").get().result.documents
                .map { it.toObject(Message::class.java)!! }
                .any { it.text == "The cut is ready" && it.senderId == "admin" }
        }
        // The open thread is marked for the notification service, and unmarked on leaving.
        compose.onNodeWithText("The cut is ready").assertExists()
        assertEquals("admin_c_nova", ActiveInbox.threadId)
        compose.onNodeWithContentDescription("Back").performClick()
        awaitTrue { ActiveInbox.threadId == null }
    }

    @Test
    fun aProjectCreatedThroughTheWizardShowsInTheProjectsTab() {
        client("c_vega", "Vega Foods")
        launchOnTab("Projects")

        startWizardFor("Vega Foods")
        compose.onNode(hasText("Project title") and hasSetTextAction()).performTextInput("Spring Campaign")
        compose.onNodeWithText("Next: Payment →").performClick()
        compose.onNodeWithText("Create Project").performClick()

        awaitShown("Spring Campaign")
        // The stored project must carry the client's name as picked in the wizard, not only its
        // id.
        awaitTrue {
            db.collection("projects").whereEqualTo("clientId", "c_vega").get().result.documents
                .any { it.getString("title") == "Spring Campaign" && it.getString("clientName") == "Vega Foods" }
        }
    }

    @Test
    fun anEmptyProjectTitleIsRefused() {
        client("c_iris", "Iris Labs")
        launchOnTab("Projects")

        startWizardFor("Iris Labs")
        // A title of spaces only counts as empty, so the wizard cannot go on to payment.
        compose.onNode(hasText("Project title") and hasSetTextAction()).performTextInput("   ")

        compose.onNodeWithText("Next: Payment →").assertIsNotEnabled()
    }

    @Test
    fun aTaskAddedWithAFileLandsOnDriveAndShowsInTheProjectDetail() {
        client("c_reel", "Reel Co")
        // Written straight to Firestore before launch, so the project is listed when the Projects
        // tab opens.
        db.collection("projects").document("p_reel").set(Project(id = "p_reel", title = "Showreel", clientId = "c_reel", clientName = "Reel Co"))
        // 30,000 bytes, later checked against the uploaded size in DriveStandIn.
        val picked = File(app.cacheDir, "board-v2.pdf").apply { writeBytes(ByteArray(30_000) { it.toByte() }) }
        val scenario = launchOnTab("Projects")
        awaitShown("Showreel")
        compose.onNodeWithText("Showreel").performClick()

        compose.onNodeWithContentDescription("Add task").performClick()
        compose.onNode(hasText("Task title") and hasSetTextAction()).performTextInput("Storyboard pass")
        compose.onNodeWithText("Attach file (optional)").performClick()
        compose.onNodeWithText("Choose from device").performClick()
        // Choosing from device starts an activity for result. The test takes that request from the
        // activity's shadow and answers it as a picker would, with a FileProvider content Uri for
        // the cached file.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // The authority is the package name plus ".provider", which must match the app's
            // declared FileProvider.
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.provider", picked)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The picked file's name shows in the dialog once the result is handled.
        awaitShown("board-v2.pdf")
        compose.onNodeWithText("Submit for Review").performClick()

        // Submitting must upload the file with all of its bytes to DriveStandIn.
        awaitTrue { DriveStandIn.files().any { it.name == "board-v2.pdf" && it.bytes?.size == 30_000 } }
        // The dialog must close once submission is done, and then the new task and its file must
        // show in the project detail.
        awaitTrue { !shown("Submit for Review") }
        awaitShown("Storyboard pass")
        awaitShown("board-v2.pdf")
        // The client is asked to approve it, on the approvals channel.
        awaitTrue {
            db.collection("pushQueue").whereEqualTo("to", "c_reel").get().result.documents
                .any { (it.get("data") as Map<*, *>)["channel"] == NotificationHelper.CHANNEL_APPROVALS }
        }
    }
}
