/*
 * Robolectric tests that launch MainActivity with a saved admin session and check the admin home
 * screen against documents written straight into Firestore. Each test seeds users and files
 * through client and file, launches the activity, and then polls the Compose semantics tree until
 * the expected text appears or goes away. The @Before step has to finish before any launch,
 * because the activity reads the session and the remembered tab when it starts. Effects on the
 * store are checked by reading the documents back. Every test runs in the same tall 480 by 1800 dp
 * window.
 */
package com.beldavia.fliport.ui.admin

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.BuildConfig
import com.beldavia.fliport.MainActivity
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.UserStatus
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The admin shell as the admin sees it after sign-in, with files on the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1800dp")
class AdminShellTest {
    /**
     * createEmptyComposeRule sets no content of its own; the tree comes from the MainActivity that
     * each test launches through ActivityScenario, so node lookups only work after a launch.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The default FirebaseFirestore instance; seeding before launch and the checks afterwards both
     * go through it.
     */
    private val db = FirebaseFirestore.getInstance()
    /**
     * Built on the application context, so the test can write the session before launch and read
     * back the tab the running app saved (see theLastTabComesBackAfterARestart).
     */
    private val prefs = PreferencesRepository(app)

    /**
     * Runs before every test: it saves the BuildConfig admin uid with role ADMIN and resets the
     * remembered tab to HOME. Without the reset, the FILES tab saved by the restart test would
     * decide which screen the next test opens on.
     */
    @Before
    fun signedInAsAdminOnHome() = runBlocking {
        prefs.saveSession(BuildConfig.ADMIN_UID, "ADMIN")
        prefs.saveLastAdminTab(AdminTab.HOME.name)
    }

    private fun client(id: String, name: String) =
        db.collection("users").document(id).set(AppUser(id = id, name = name, email = "$id@example.com", status = UserStatus.ACTIVE))

    /**
     * Seeds a zip file owned by clientId, with driveFileId formed as d_ plus the id (f_orbit gives
     * d_f_orbit); the write is not awaited.
     */
    private fun file(id: String, name: String, clientId: String) =
        db.collection("files").document(id).set(FileItem(id = id, name = name, ext = "zip", clientId = clientId, driveFileId = "d_$id"))

    private fun nodes(text: String): SemanticsNodeInteractionCollection = compose.onAllNodesWithText(text)

    /**
     * True when at least one node carries the text; fetchSemanticsNodes returns an empty list on
     * zero matches rather than throwing, so it can be polled for absence as well as presence.
     */
    private fun SemanticsNodeInteractionCollection.shown() = fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws once 15,000 ms pass without the text appearing, which fails the test.
     */
    private fun awaitShown(text: String) = compose.waitUntil(15_000) { nodes(text).shown() }

    private fun awaitTrue(check: () -> Boolean) = compose.waitUntil(15_000) { check() }

    /** The icon button [description] on the card of the file [fileName]. */
    private fun cardAction(fileName: String, description: String) =
        compose.onNode(hasContentDescription(description) and hasAnyAncestor(hasText(fileName)))

    @Test
    fun homeListsTheLatestFilesAndAClientChipNarrowsThemToThatClient() {
        // Two clients, so the chip row offers a choice and the filter can be seen to drop the
        // other client's file.
        client("c_orbit", "Orbit Media"); client("c_lumen", "Lumen Labs")
        file("f_orbit", "orbit-cut.zip", "c_orbit"); file("f_lumen", "lumen-cut.zip", "c_lumen")
        ActivityScenario.launch(MainActivity::class.java)

        awaitShown("orbit-cut.zip")
        awaitShown("lumen-cut.zip")
        // isSelectable narrows the match to the chip, because onNode throws if more than one node
        // matches and the plain name text alone could match elsewhere.
        compose.onNode(hasText("Lumen Labs") and isSelectable()).performClick()

        // The Orbit card must leave the tree, and the Lumen card must still be there afterwards.
        awaitTrue { !nodes("orbit-cut.zip").shown() }
        compose.onNodeWithText("lumen-cut.zip").assertExists()
    }

    @Test
    fun markingAFileDeliverableIsStored() {
        // The owner c_orbit has no user document in this test; only the file document is needed
        // for its card to show.
        file("f_deliv", "final-master.zip", "c_orbit")
        ActivityScenario.launch(MainActivity::class.java)

        awaitShown("final-master.zip")
        // cardAction finds the icon by its content description, under an ancestor that carries the
        // file name, so the click goes to this card's button.
        cardAction("final-master.zip", "Mark deliverable").performClick()

        // Polls the stored document until isDeliverable is true; while the document is missing,
        // toObject returns null and the comparison stays false, so the wait continues.
        awaitTrue { db.collection("files").document("f_deliv").get().result.toObject(FileItem::class.java)?.isDeliverable == true }
    }

    @Test
    fun aDeletedFileLeavesTheStoreAndTheList() {
        file("f_gone", "old-draft.zip", "c_orbit")
        ActivityScenario.launch(MainActivity::class.java)

        awaitShown("old-draft.zip")
        // The card's Delete icon is tapped first; the next line then taps the node whose text is
        // Delete, and onNodeWithText requires exactly one such node at that moment.
        cardAction("old-draft.zip", "Delete").performClick()
        compose.onNodeWithText("Delete").performClick()

        // The store is checked first and the list second, so the test proves both that the
        // document was removed and that the screen followed.
        awaitTrue { !db.collection("files").document("f_gone").get().result.exists() }
        awaitTrue { !nodes("old-draft.zip").shown() }
    }

    @Test
    fun theLastTabComesBackAfterARestart() {
        // The first launch opens on HOME (from @Before). Latest files is awaited as proof of that
        // before the Files tab is tapped.
        val first = ActivityScenario.launch(MainActivity::class.java)
        awaitShown("Latest files")
        compose.onNode(hasText("Files") and isSelectable()).performClick()
        // runBlocking reads the flow's current value on each poll, until the tab the click saved
        // has become FILES; closing the activity before that could lose the save.
        awaitTrue { runBlocking { prefs.lastAdminTab.first() } == AdminTab.FILES.name }
        first.close()

        // A fresh launch reads the saved tab: the Latest files heading must be gone and the
        // selectable Files tab must be selected.
        ActivityScenario.launch(MainActivity::class.java)
        awaitShown("Files")
        awaitTrue { !nodes("Latest files").shown() }
        compose.onNode(hasText("Files") and isSelectable()).assertIsSelected()
    }
}
