/*
 * Runs MainActivity under Robolectric as a manager. The @Before writes a client, two of its
 * projects and a manager record assigned to one of them, then clears any saved session so the app
 * starts at login. signInAsManager walks through the login screens and answers the Google sign-in
 * activity request by hand with the manager's email. After that, the tests check which projects
 * are listed and upload a file from the project's shared files screen. awaitTrue moves the main
 * looper forward on every poll, because the waits depend on it.
 */
package com.beldavia.fliport.ui.manager

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.MainActivity
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Manager
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.UserStatus
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.DriveStandIn

/** A manager signs in with Google, sees the projects assigned to them and works a project's shared board. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1800dp")
class ManagerShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = FirebaseFirestore.getInstance()
    private val prefs = PreferencesRepository(app)
    /**
     * A fresh email per run; it is also the manager document's id, so each run signs in against a
     * manager record of its own.
     */
    private val email = "mara${System.nanoTime()}@studio.example"
    /**
     * Set by signInAsManager, which both tests call; closeActivity needs it to be set.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun managerWithOneAssignedProject(): Unit = runBlocking {
        DriveStandIn.start()
        prefs.saveDriveSettings(AdminSettings(driveRootFolderId = "root", driveCredentialsJson = DriveStandIn.credentialsJson))
        // Clearing the session makes the launch land on the login screen rather than a signed-in
        // home.
        prefs.clearSession()
        db.collection("users").document("c_kite").set(AppUser(id = "c_kite", name = "Kite Media", email = "kite@example.com", status = UserStatus.ACTIVE))
        db.collection("projects").document("p_kite").set(Project(id = "p_kite", title = "Kite Launch", clientId = "c_kite", clientName = "Kite Media"))
        // This project has the same client, but the manager's projectIds list only p_kite, so this
        // title must stay hidden.
        db.collection("projects").document("p_other").set(Project(id = "p_other", title = "Not Hers", clientId = "c_kite", clientName = "Kite Media"))
        db.collection("managers").document(email).set(Manager(id = email, email = email, name = "Mara", projectIds = listOf("p_kite")))
    }

    @After
    fun closeActivity() = scenario.close()

    /**
     * Uses onAll so that having no match returns false instead of failing the finder.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun awaitShown(text: String) = awaitTrue { shown(text) }

    // The sign-in waits on timeouts run by the main looper's clock, which a paused Robolectric
    // looper only moves when told.
    private fun awaitTrue(check: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); check() }

    /** Signs in through the login screen, the Google Sign-In stand-in answering with the manager's account. */
    private fun signInAsManager() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // hasSetTextAction picks the screen's only editable field; onNode fails if there is none
        // or more than one.
        compose.onNode(hasSetTextAction()).performTextInput(email)
        compose.onNodeWithText("Continue").performClick()
        awaitShown("Continue with Google")
        compose.onNodeWithText("Continue with Google").performClick()
        // The Google button starts an activity for result; the test takes that request off the
        // shadow and answers it with RESULT_OK and an Intent carrying the email extra.
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("email", email))
        }
        // "Not now" must be tapped before the My projects list shows.
        awaitShown("Not now")
        compose.onNodeWithText("Not now").performClick()
        awaitShown("My projects")
    }

    @Test
    fun aManagerSeesTheirAssignedProjectAndOpensItsBoard() {
        signInAsManager()
        awaitShown("Kite Launch")
        // The unassigned p_other must not be listed; assertDoesNotExist fails on any match.
        compose.onNodeWithText("Not Hers").assertDoesNotExist()

        compose.onNodeWithText("Kite Launch").performClick()
        // The heading names the project's clientName, which shows the board opened for that
        // client.
        awaitShown("Viewing as Kite Media")
    }

    @Test
    fun aFileUploadedOnTheSharedBoardLandsOnDrive() {
        // 12,000 bytes that cycle through every byte value; the exact size is checked on Drive
        // below.
        val picked = File(app.cacheDir, "call-sheet.pdf").apply { writeBytes(ByteArray(12_000) { it.toByte() }) }
        signInAsManager()
        awaitShown("Kite Launch")
        compose.onNodeWithText("Kite Launch").performClick()
        awaitShown("Viewing as Kite Media")
        compose.onNodeWithContentDescription("Menu").performClick()
        awaitShown("Shared files")
        // The match is limited to the entry that has the project title as an ancestor, because
        // onNode requires a single match.
        compose.onNode(hasText("Shared files") and hasAnyAncestor(hasText("Kite Launch"))).performClick()
        // The screen title differs from the menu entry only by its capital F, and the text match
        // here is exact and case-sensitive, so this waits for the screen, not the menu.
        awaitShown("Shared Files")

        compose.onNodeWithContentDescription("Upload").performClick()
        // Upload starts a picker for result, which is answered with a content URI that
        // FileProvider builds for the cache file under the app's .provider authority.
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            // FileProvider keeps the first test's data folder for the JVM; this test's is another.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.provider", picked)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }

        // The file must reach DriveStandIn whole, all 12,000 bytes, under its picked name.
        awaitTrue { DriveStandIn.files().any { it.name == "call-sheet.pdf" && it.bytes?.size == 12_000 } }
        // Its record must sit on p_kite with folderOverride shared_internal, which effectiveFolder
        // ranks above every other rule, and with an uploadedByName matching the name on the
        // manager record.
        awaitTrue {
            db.collection("files").whereEqualTo("projectId", "p_kite").get().result.documents
                .map { it.toObject(FileItem::class.java)!! }
                .any { it.name == "call-sheet.pdf" && it.folderOverride == "shared_internal" && it.uploadedByName == "Mara" }
        }
        // Finally, the upload must be listed on the shared files screen.
        awaitShown("call-sheet.pdf")
    }
}
