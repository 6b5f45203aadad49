/*
 * Robolectric tests that drive the client portal through MainActivity, using Firestore, the
 * DriveStandIn HTTP server and, in one test, a delaying relay in front of it. Before each test,
 * clientWithAProject starts DriveStandIn, points the saved Drive settings at it, marks the
 * walkthrough done, and seeds client c_ada with project p_ada. A test then saves a session,
 * launches, and taps tagged nodes such as nav_FILES. Results are checked in Firestore, in
 * DriveStandIn.files(), in toasts and in started intents. awaitTrue idles the paused main looper
 * on every poll, so work posted back from background threads reaches both the screen and the
 * store.
 */
package com.beldavia.fliport.ui.client

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.BuildConfig
import com.beldavia.fliport.MainActivity
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.util.UploadForegroundService
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import standin.DriveStandIn

/** The client portal driven through MainActivity, on the Firestore and Drive stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1800dp")
class ClientPortalTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = FirebaseFirestore.getInstance()
    private val prefs = PreferencesRepository(app)
    /**
     * The launched activity, closed in closeActivity; it is set only through launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Every test launches through here, so closeActivity always has the scenario to close.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    // A finished test's activity would otherwise stay composed beside the next one.
    @After
    fun closeActivity() {
        scenario?.close()
    }

    @Before
    fun clientWithAProject(): Unit = runBlocking {
        // The server starts first, because the settings saved next take its credentialsJson.
        DriveStandIn.start()
        // The root folder id is root, the same parent that
        // aSlowDownloadIsSavedAndSharedFromTheFileMenu uploads into.
        prefs.saveDriveSettings(AdminSettings(driveRootFolderId = "root", driveCredentialsJson = DriveStandIn.credentialsJson))
        // Saved before any launch, as each test expects the portal's own screens from the start.
        prefs.markWalkthroughDone()
        // Seeds c_ada as ACTIVE with initials AC; the studio-view test finds this user by both
        // name and email.
        db.collection("users").document("c_ada")
            .set(AppUser(id = "c_ada", name = "Ada Client", email = "ada@example.com", status = UserStatus.ACTIVE, initials = "AC"))
        db.collection("projects").document("p_ada").set(Project(id = "p_ada", title = "Brand Film", clientId = "c_ada"))
    }

    private fun signedInAsClient(): Unit = runBlocking { prefs.saveSession("c_ada", "CLIENT") }

    /**
     * ext is the text after the last dot (logo.png gives png). pending sets requiresApproval and a
     * PENDING status; otherwise the file is APPROVED. The Drive id and view link are derived from
     * the document id.
     */
    private fun file(id: String, name: String, pending: Boolean = false) =
        db.collection("files").document(id).set(
            FileItem(
                id = id, name = name, ext = name.substringAfterLast('.'), clientId = "c_ada", projectId = "p_ada",
                driveFileId = "d_$id", driveViewLink = "https://drive.google.com/file/d/d_$id/view",
                requiresApproval = pending, approvalStatus = if (pending) FileApprovalStatus.PENDING else FileApprovalStatus.APPROVED,
            )
        )

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun awaitShown(text: String) = compose.waitUntil(15_000) { shown(text) }

    // Work that went to a background thread comes back through the main looper, which a paused
    // Robolectric looper only runs when asked.
    private fun awaitTrue(check: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /** Sends [text] from the Inbox tab, and waits until it is the thread's last message. */
    private fun sendFromInbox(text: String) {
        // Opens the Inbox tab, then types into the tagged input and taps the tagged send button.
        compose.onNodeWithTag("nav_INBOX").performClick()
        compose.onNodeWithTag("inbox_input").performTextInput(text)
        compose.onNodeWithTag("inbox_send").performClick()
        // The thread document's id is admin_ plus the client id. Waiting for its lastMessage to
        // equal the text confirms the send was written before the caller goes on.
        awaitTrue { db.collection("threads").document("admin_c_ada").get().result.getString("lastMessage") == text }
    }

    /** Taps Home's upload and picks [picked] in the file picker that it opens. */
    private fun pickForHomeUpload(scenario: ActivityScenario<MainActivity>, picked: File) {
        // The home upload starts an activity for result. The shadow answers it with RESULT_OK and
        // the picked file's Uri, as a picker would.
        compose.onNodeWithTag("home_upload").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
    }

    /**
     * !! fails the test at once if the document is missing or cannot be mapped.
     */
    private fun storedFile(id: String) = db.collection("files").document(id).get().result.toObject(FileItem::class.java)!!

    @Test
    fun aSignedInClientSeesTheirProjectAndFiles() {
        file("f_story", "storyboard.pdf")
        // The studio's private shared folder is not the client's.
        db.collection("files").document("f_team").set(FileItem(id = "f_team", name = "team-notes.pdf", clientId = "c_ada", folderOverride = "shared_internal"))
        signedInAsClient()
        launch()

        awaitShown("Brand Film")
        compose.onNodeWithTag("nav_FILES").performClick()
        awaitShown("storyboard.pdf")
        // team-notes.pdf belongs to c_ada too, but its folderOverride is shared_internal; it must
        // be absent by the time storyboard.pdf shows.
        assertFalse(shown("team-notes.pdf"))
    }

    @Test
    fun approvingOneFileAndRejectingAnotherAreStored() {
        file("f_logo", "logo.png", pending = true)
        file("f_poster", "poster.png", pending = true)
        signedInAsClient()
        launch()
        awaitShown("Brand Film")
        compose.onNodeWithTag("nav_FILES").performClick()
        awaitShown("poster.png")

        // Each button is matched under the card bearing that file's name, so the two clicks act on
        // different files.
        compose.onNode(hasText("Approve") and hasClickAction() and hasAnyAncestor(hasText("logo.png"))).performClick()
        compose.onNode(hasText("Reject") and hasClickAction() and hasAnyAncestor(hasText("poster.png"))).performClick()

        // Both statuses are polled, since the writes from the clicks only land after the looper
        // has run.
        awaitTrue { storedFile("f_logo").approvalStatus == FileApprovalStatus.APPROVED }
        awaitTrue { storedFile("f_poster").approvalStatus == FileApprovalStatus.REJECTED }
    }

    @Test
    fun aFileSentFromHomeLandsOnDrive() {
        // 40,000 bytes of the repeating pattern 0 to 255 (toByte wraps past 127). The size check
        // below shows the whole file reached Drive, not just part of it.
        val picked = File(app.cacheDir, "rough-cut.mp4").apply { writeBytes(ByteArray(40_000) { it.toByte() }) }
        signedInAsClient()
        val scenario = launch()
        awaitShown("Brand Film")

        pickForHomeUpload(scenario, picked)
        // Polls for the tag, because the folder choices only appear after the picker's result has
        // been handled.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("upload_folder_videos")).fetchSemanticsNodes().isNotEmpty() }
        // Choosing the videos folder sends the upload; the stored file must then carry
        // folderOverride videos.
        compose.onNodeWithTag("upload_folder_videos").performClick()

        // bytes?.size makes a DriveStandIn entry without bytes count as not matching, rather than
        // throwing.
        awaitTrue { DriveStandIn.files().any { it.name == "rough-cut.mp4" && it.bytes?.size == 40_000 } }
        awaitTrue {
            db.collection("files").whereEqualTo("clientId", "c_ada").get().result.documents
                .any { it.getString("name") == "rough-cut.mp4" && it.getString("folderOverride") == "videos" }
        }
    }

    // A Compose dialog holding a text field never gets idle under Robolectric on a window wider
    // than 320dp (its traversals repeat), so this test, which types into one, keeps to 320dp.
    @Test
    @Config(qualifiers = "w320dp-h1800dp")
    fun aNewFolderThatCannotBeSavedIsToldAndSendsNothing() {
        // A 2,000-byte file, picked only so that the upload sheet with its folder choices opens.
        val picked = File(app.cacheDir, "moodboard.mp4").apply { writeBytes(ByteArray(2_000)) }
        signedInAsClient()
        val scenario = launch()
        awaitShown("Brand Film")
        pickForHomeUpload(scenario, picked)
        awaitShown("+ New folder")
        compose.onNodeWithText("+ New folder").performClick()
        // The new-folder dialog's field is found by its label; this typing is why the test keeps
        // to the narrower window.
        compose.onNode(hasSetTextAction() and hasText("Folder name")).performTextInput("Extras")
        // The store fails the folder settings' write.
        var full = false
        // The listener is attached while full is still false, and full is only set afterwards.
        // From then on, each callback on folderConfigs throws with Storage is full, the message
        // the toast must quote.
        val refusal = db.collection("folderConfigs").addSnapshotListener { _, _ -> if (full) error("Storage is full") }
        full = true
        compose.onNode(hasText("Create and send") and hasClickAction()).performClick()

        // The toast is the app's prefix followed by the thrown message.
        awaitTrue { ShadowToast.getTextOfLatestToast() == "Could not save the folder: Storage is full" }
        // Removed before the Drive check, so the failing listener does not outlive this test.
        refusal.remove()
        // After the failed folder save, the picked file must not have reached Drive.
        assertFalse(DriveStandIn.files().any { it.name == "moodboard.mp4" })
    }

    @Test
    fun aChatMessageReachesTheStudiosThread() {
        signedInAsClient()
        launch()
        awaitShown("Brand Film")
        sendFromInbox("Can we move the logo?")

        awaitTrue {
            // Reads the thread's messages subcollection and needs one message with this text sent
            // by c_ada.
            db.collection("threads").document("admin_c_ada").collection("messages").get().result.documents
                .map { it.toObject(Message::class.java)!! }
                .any { it.text == "Can we move the logo?" && it.senderId == "c_ada" }
        }
    }

    @Test
    fun theStudioViewsAClientsPortalAndComesBack() {
        // An admin session instead of the client one, so the activity opens the studio's home with
        // its user list.
        runBlocking { prefs.saveSession(BuildConfig.ADMIN_UID, "ADMIN") }
        launch()
        awaitShown("Ada Client")
        // A single clickable node whose text includes both the name and the email, so the tap
        // selects c_ada's entry.
        compose.onNode(hasText("Ada Client") and hasText("ada@example.com") and hasClickAction()).performClick()

        awaitShown("Viewing as Ada Client")
        awaitShown("Brand Film")
        // The tagged exit button must lead back to the admin home: Latest files shows, and the
        // Viewing as banner goes.
        compose.onNodeWithTag("exit_client_view").performClick()

        awaitShown("Latest files")
        awaitTrue { !shown("Viewing as Ada Client") }
    }

    @Test
    fun aBlankNewPasswordCannotBeSaved() {
        signedInAsClient()
        launch()
        awaitShown("Brand Film")
        // Settings are reached through the menu drawer, by its tagged entry.
        compose.onNodeWithTag("nav_menu").performClick()
        compose.onNodeWithTag("drawer_SETTINGS").performClick()

        awaitShown("Save password")
        // With the password fields left empty, Save password must be disabled.
        compose.onNode(hasText("Save password") and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun theActivityScreenListsTheClientsAndTheStudiosDoingsNewestFirst() {
        // Only this test's doings: the other tests' are in the store too, and a finished upload's
        // banner would cover the chat's Send.
        db.collection("activityLog").get().result.documents.forEach { it.reference.delete() }
        UploadForegroundService.resetState()
        file("f_logo", "logo.png", pending = true)
        // The studio's quote, as its quotes screen stores it.
        runBlocking { FirebaseRepository().createQuote(Quote(title = "Brand Film", clientId = "c_ada", amount = 900.0)) }
        signedInAsClient()
        launch()
        awaitShown("Brand Film")
        // Together with the quote and the rejection below, this gives three kinds of activity in a
        // known order: quote first, then message, then rejection.
        sendFromInbox("Can the logo be bigger?")
        compose.onNodeWithTag("nav_FILES").performClick()
        awaitShown("logo.png")
        compose.onNode(hasText("Reject") and hasClickAction() and hasAnyAncestor(hasText("logo.png"))).performClick()
        awaitTrue { storedFile("f_logo").approvalStatus == FileApprovalStatus.REJECTED }

        compose.onNodeWithTag("nav_menu").performClick()
        compose.onNodeWithTag("drawer_ACTIVITY").performClick()
        awaitShown("Can the logo be bigger?")
        // Each label's top edge in root coordinates. With newest first, Rejected sits above
        // Message and Message above Quote, so the list in that order must already be sorted.
        val top = listOf("Rejected", "Message", "Quote").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(top.sorted(), top)
        compose.onNodeWithText("File rejected").assertExists()
        compose.onNodeWithText("New quote").assertExists()
    }

    @Test
    @Config(shadows = [MainLooperToast::class])
    fun aSlowDownloadIsSavedAndSharedFromTheFileMenu() {
        // 50,000 bytes repeating 0 to 6, so a shortened or shifted copy would not match.
        val bytes = ByteArray(50_000) { (it % 7).toByte() }
        val local = File(app.cacheDir, "brief.pdf").apply { writeBytes(bytes) }
        // Uploaded through the app's own GoogleDriveRepository into root before the relay exists;
        // the returned fileId becomes the stored file's driveFileId.
        val upload = runBlocking { GoogleDriveRepository(app).uploadLocalFile(local, "application/pdf", "root") }.getOrThrow()
        db.collection("files").document("f_brief").set(
            FileItem(id = "f_brief", name = "brief.pdf", ext = "pdf", clientId = "c_ada", projectId = "p_ada",
                driveFileId = upload.fileId, approvalStatus = FileApprovalStatus.APPROVED)
        )
        signedInAsClient()
        val scenario = launch()
        awaitShown("Brand Film")
        compose.onNodeWithTag("nav_FILES").performClick()
        awaitShown("brief.pdf")
        // A phone's network: Drive answers after 1.5 s, long after the frame in which the menu used to close.
        val drive = System.getProperty(DriveStandIn.API_PROPERTY)
        // Port 0 lets the system pick a free port, which is read back from slow.address.port.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request sleeps 1.5 s and is then forwarded with the same path and query and the
        // same Authorization header; the status and body are copied back.
        slow.createContext("/") { ex ->
            Thread.sleep(1_500)
            val conn = URL(drive + ex.requestURI).openConnection() as HttpURLConnection
            conn.setRequestProperty("Authorization", ex.requestHeaders.getFirst("Authorization"))
            val body = conn.inputStream.readBytes()
            ex.sendResponseHeaders(conn.responseCode, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        slow.start()
        // From here the property names the relay, so the menu's download requests go through the
        // delay.
        System.setProperty(DriveStandIn.API_PROPERTY, "http://127.0.0.1:${slow.address.port}")
        val downloads = ByteArrayOutputStream()
        // The first Downloads entry inserted gets the id 1, and writes to its stream land in
        // downloads.
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), downloads)

        // A long click on the file's row opens the file menu; it is done twice, once for Share and
        // once for Save.
        compose.onNode(hasText("brief.pdf") and hasClickAction()).performTouchInput { longClick() }
        compose.onNodeWithText("Share as File").performClick()
        var shared: Intent? = null
        // Earlier starts (the battery settings the app asks for) come off the list first.
        awaitTrue { scenario.onActivity { shared = shadowOf(it).nextStartedActivity }; shared?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the send intent; its EXTRA_STREAM Uri is opened and its bytes compared
        // with the original.
        val stream = shared!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertArrayEquals(bytes, app.contentResolver.openInputStream(stream)!!.use { it.readBytes() })

        compose.onNode(hasText("brief.pdf") and hasClickAction()).performTouchInput { longClick() }
        compose.onNodeWithText("Save to Downloads").performClick()
        awaitTrue { ShadowToast.getTextOfLatestToast() == "Saved to Downloads" }
        assertArrayEquals(bytes, downloads.toByteArray())
        // stop(0) closes the relay without waiting for open exchanges to finish.
        slow.stop(0)
    }

    /**
     * On a phone the file menu's work comes back to the main thread after its download; under the
     * Compose test host it goes on on Drive's IO thread, which has no Looper for a Toast. This
     * Toast takes the main looper there. makeText returns Any, as ShadowToast's own holds the
     * Toast signature.
     */
    @Implements(Toast::class)
    class MainLooperToast : ShadowToast() {
        /**
         * Robolectric calls this static in place of Toast.makeText and builds the Toast on the
         * main looper, so it can be created from a thread that has no Looper and still be seen by
         * ShadowToast.
         */
        companion object {
            @JvmStatic
            @Implementation
            fun makeText(context: Context, text: CharSequence, duration: Int): Any =
                Toast(context, Looper.getMainLooper()).apply { setText(text); setDuration(duration) }
        }
    }
}
