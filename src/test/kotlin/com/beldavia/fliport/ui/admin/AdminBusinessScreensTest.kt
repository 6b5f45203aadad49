/*
 * Drives MainActivity as the admin through the quotes, services, settings, advertising and
 * statistics screens, then checks what reached Firestore or what the screens show. Before each
 * test, a saved admin session and the HOME tab make the launch open the admin home, and
 * openFromDrawer goes on from there. After each test, the activity is closed and queued preference
 * writes are awaited. Checks that read the store run inside awaitTrue, which idles the main looper
 * on every poll so the view models' writes can land. restart acts as a new process, so a saved
 * Firebase override can be seen taking effect.
 */
package com.beldavia.fliport.ui.admin

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.BuildConfig
import com.beldavia.fliport.FlipportApp
import com.beldavia.fliport.MainActivity
import com.beldavia.fliport.awaitPrefsWritesDone
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.model.UserRole
import com.beldavia.fliport.util.NotificationHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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

/** The admin's quotes, services, settings, advertising and statistics screens, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
// Wider than 320dp, a dialog holding a text field never gets idle (robolectric/robolectric#8460).
@Config(qualifiers = "w320dp-h1800dp")
class AdminBusinessScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Taken once, when the test instance is built. After restart it still points at the store in
     * use before, which the override test relies on to read the default project.
     */
    private val db = FirebaseFirestore.getInstance()
    private val firebase = FirebaseRepository()

    /**
     * Set by openFromDrawer; closed after each test and by restart.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    // A finished test's activity would otherwise stay beside the next one's.
    @After
    fun closeActivity() {
        scenario?.close()
        compose.awaitPrefsWritesDone(app)
    }

    @Before
    fun signedInAsAdmin() = runBlocking {
        val prefs = PreferencesRepository(app)
        prefs.saveSession(BuildConfig.ADMIN_UID, "ADMIN")
        prefs.saveLastAdminTab(AdminTab.HOME.name)
    }

    /**
     * Looks for matching nodes without asserting, so it can be polled inside waitUntil and
     * negated.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun awaitShown(text: String) = compose.waitUntil(15_000) { shown(text) }

    // A check that reads no screen doesn't run the main looper, where the view models' work waits.
    private fun awaitTrue(check: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /**
     * Returns the index-th text field carrying the label. The quote form repeats Item, Minutes and
     * Price / min once per line, so index 1 is the second line.
     */
    private fun field(label: String, index: Int = 0) = compose.onAllNodes(hasText(label) and hasSetTextAction())[index]

    /** Opens the admin's drawer and goes to [entry]. */
    private fun openFromDrawer(entry: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        awaitShown("Latest files")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNode(hasText(entry) and isSelectable()).performClick()
    }

    /**
     * Reads the query task's result at once with no await; callers poll it through awaitTrue.
     */
    private fun quotesOf(clientName: String) =
        db.collection("quotes").whereEqualTo("clientName", clientName).get().result.toObjects(Quote::class.java)

    @Test
    fun aQuoteWithTwoLinesIsSavedAndAPartPaymentLeavesItsBalanceDue() {
        openFromDrawer("Quotes")
        compose.onNodeWithContentDescription("New quote").performClick()
        field("Client Name").performTextInput("Kite Bakery")
        field("Item").performTextInput("Logo Sting")
        // Uses replacement rather than input, so whatever the Minutes field already holds is
        // overwritten instead of appended to.
        field("Minutes").performTextReplacement("10")
        field("Price / min").performTextInput("50")
        compose.onNodeWithText("Add Line").performClick()
        field("Item", 1).performTextInput("Explainer")
        field("Minutes", 1).performTextReplacement("5")
        field("Price / min", 1).performTextInput("100")
        compose.onNodeWithText("Create Quote").performClick()

        // Each line's total is minutes times price, and the lines are summed: 10 × 50 = 500 plus 5
        // × 100 = 500 gives 1000.0. The lines must stay in the order they were entered.
        awaitTrue { quotesOf("Kite Bakery").any { it.amount == 1000.0 && it.lines.map { l -> l.label } == listOf("Logo Sting", "Explainer") } }
        awaitShown("Record Payment")
        compose.onAllNodesWithText("Record Payment").onFirst().performClick()
        field("Amount paid (K)").performTextInput("400")
        compose.onNodeWithText("Record").performClick()

        // The payment must mark the source quote ACCEPTED and be stored as another quotes document
        // that points at it through sourceQuoteId, with amountPaid 400. single fails if more than
        // one document of type "quote" carries this client name.
        awaitTrue {
            val quotes = quotesOf("Kite Bakery")
            val source = quotes.single { it.type == "quote" }
            source.status == QuoteStatus.ACCEPTED && quotes.any { it.sourceQuoteId == source.id && it.amountPaid == 400.0 }
        }
        awaitShown("Balance Due")
        // 1000 less the 400 paid leaves 600 due.
        awaitShown("K 600")
    }

    @Test
    fun aNewServiceIsSavedToTheCatalogue() {
        openFromDrawer("Services")
        compose.onNodeWithContentDescription("New service").performClick()
        field("Service title").performTextInput("Logo Sting")
        field("Price per min (ZMW)").performTextInput("120")
        field("Default duration (min)").performTextInput("3")
        // Opening the empty stages suggests those of a logo.
        compose.onNodeWithText("Project Stages").performScrollTo().performClick()
        // Waits for the suggested stages to appear before creating, so they are part of the saved
        // service.
        awaitShown("4 stages")
        compose.onNodeWithText("Create Service").performClick()

        awaitTrue {
            db.collection("services").get().result.toObjects(Service::class.java).any {
                // The price per minute entered must land in priceFrom, and the saved service must
                // carry a non-blank id.
                it.title == "Logo Sting" && it.priceFrom == 120.0 && it.durationMinutes == 3 && it.id.isNotBlank() &&
                    it.taskTemplates == listOf("Concept Sketches", "Animation Draft", "Sound & Music", "Final Review")
            }
        }
        awaitShown("Logo Sting")
    }

    @Test
    fun aChangedStudioNameIsStoredAndReadBack() {
        openFromDrawer("Settings")
        field("Studio name").performTextReplacement("Northwind Pixels")
        compose.onNodeWithText("Save settings").performClick()

        // The save must reach the admin settings document before the screen is reopened.
        awaitTrue { db.collection("settings").document("admin").get().result.getString("studioName") == "Northwind Pixels" }
        reopenSettings()
        // The reopened screen must show the stored name in the Studio name field.
        awaitTrue { compose.onAllNodes(hasText("Studio name") and hasText("Northwind Pixels")).fetchSemanticsNodes().isNotEmpty() }
        field("Studio name").assert(hasText("Northwind Pixels"))
    }

    @Test
    fun theDeviceListShowsThisInstallsVersionAndBuild() {
        // A device has an id; Robolectric's has none until given one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-one")
        openFromDrawer("Settings")
        // The settings screen must list this device with the app's version and build in this form.
        awaitShown("v2.4 (11)")
    }

    @Test
    fun anAdvertPushedToAClientLandsInThatClientsAdvertInbox() {
        // A client document that the assign dialog can offer by name.
        db.collection("users").document("c_adpush").set(AppUser(id = "c_adpush", name = "Tide Surf", email = "tide@example.com"))
        openFromDrawer("Advertising")
        compose.onNodeWithContentDescription("New advert").performClick()
        field("Title").performTextInput("Winter Promo")
        compose.onNodeWithText("Create").performClick()
        awaitShown("Winter Promo")

        compose.onAllNodesWithText("Assign to client").onFirst().performClick()
        compose.onNodeWithText("Tide Surf").performClick()
        compose.onNodeWithText("Assign").performClick()
        awaitShown("Push now")
        compose.onAllNodesWithText("Push now").onFirst().performClick()

        // The pushed advert must reach the client's inbox flow, with this client's assignment
        // triggered exactly once. runBlocking takes the flow's first value on each poll.
        awaitTrue {
            val inbox = runBlocking { firebase.observeAdvertInbox("c_adpush").first() }
            inbox.any { ad -> ad.title == "Winter Promo" && ad.assignments.single { it.clientId == "c_adpush" }.triggerCount == 1 }
        }
        // The push must also queue a message to the client in pushQueue, with the advert's title
        // and on the adverts channel.
        awaitTrue {
            db.collection("pushQueue").whereEqualTo("to", "c_adpush").get().result.documents
                .map { it.get("data") as Map<*, *> }
                .any { it["title"] == "Winter Promo" && it["channel"] == NotificationHelper.CHANNEL_ADVERTS }
        }
    }

    @Test
    fun statisticsCountTheStoredProjectsAndPayments() = runBlocking {
        db.collection("users").document("c_stats").set(AppUser(id = "c_stats", name = "Hill Farms", email = "hill@example.com"))
        db.collection("projects").document("p_stats1").set(Project(id = "p_stats1", title = "Harvest Reel", clientId = "c_stats", status = ProjectStatus.ACTIVE))
        db.collection("projects").document("p_stats2").set(Project(id = "p_stats2", title = "Old Reel", clientId = "c_stats", status = ProjectStatus.COMPLETED))
        // Records a payment for c_stats through the repository before the expected totals are read
        // from the store.
        firebase.activateClientAfterPayment("c_stats", 2500.0, 1000.0, "Mobile Money", "hill@example.com")

        // What every stored client has paid and still owes, and the active projects, whoever stored them.
        val clients = db.collection("users").whereEqualTo("role", UserRole.CLIENT).get().result.toObjects(AppUser::class.java)
        // Projects titled "Activation Invoice" with a blank serviceId are left out of the active
        // count the screen is expected to show.
        val active = db.collection("projects").get().result.toObjects(Project::class.java)
            .filterNot { it.title == "Activation Invoice" && it.serviceId.isBlank() }
            .count { it.status == ProjectStatus.ACTIVE }
        openFromDrawer("Statistics")

        // Collected is the sum of amountPaid and Outstanding the sum of amountRemaining over all
        // clients, both written with formatK. The first is polled because the screen fills in
        // after launch.
        awaitTrue { compose.onAllNodes(hasText("Collected") and hasText(formatK(clients.sumOf { it.amountPaid }))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Outstanding") and hasText(formatK(clients.sumOf { it.amountRemaining }))).assertExists()
        compose.onNode(hasText("Active Projects") and hasText("$active")).assertExists()
        // Without this, runBlocking would return the last assertion's node, and a JUnit test
        // method must return void.
        Unit
    }

    /** As a new process does: the activity goes, and the application starts again. */
    private fun restart() {
        // Runs before closing, so no write queued on the main looper is dropped with the activity.
        compose.awaitPrefsWritesDone(app)
        scenario?.close()
        // Clearing Firebase's instances and running the application's onCreate again sets Firebase
        // up afresh. The next getInstance then reflects whatever configuration the app applies at
        // start.
        FirebaseApp.clearInstancesForTest()
        (app as FlipportApp).onCreate()
    }

    private fun reopenSettings() {
        // Leaving and entering again through the drawer makes the settings screen show its values
        // anew.
        compose.onNodeWithContentDescription("Back").performClick()
        awaitShown("Latest files")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNode(hasText("Settings") and isSelectable()).performClick()
    }

    @Test
    fun aSavedFirebaseOverrideShowsAgainAndServesItsProjectFromTheNextStart() {
        // The default project's admin settings, checked at the end to show they stayed untouched
        // while the override was active.
        db.collection("settings").document("admin").set(mapOf("studioName" to "Default Studio"))
        openFromDrawer("Settings")
        field("App ID (mobilesdk_app_id)").performScrollTo().performTextInput("1:42:android:two")
        field("Project ID").performScrollTo().performTextInput("studio-two")
        compose.onNodeWithText("Save Firebase Config").performScrollTo().performClick()
        reopenSettings()
        // The saved override must show again in the Project ID field once Settings is reopened.
        awaitTrue { compose.onAllNodes(hasText("Project ID") and hasText("studio-two")).fetchSemanticsNodes().isNotEmpty() }

        restart()
        // After restart, getInstance belongs to the studio-two project, so this name can appear on
        // screen only if the app serves that project.
        val studioTwo = FirebaseFirestore.getInstance()
        studioTwo.collection("settings").document("admin").set(mapOf("studioName" to "Second Studio"))
        openFromDrawer("Settings")
        awaitTrue { compose.onAllNodes(hasText("Studio name") and hasText("Second Studio")).fetchSemanticsNodes().isNotEmpty() }
        // Reset takes effect at the next start: until then the app stays on studio-two.
        compose.onNodeWithText("Reset to defaults").performScrollTo().performClick()
        field("Studio name").performScrollTo().performTextReplacement("Second Studio Films")
        compose.onNodeWithText("Save settings").performClick()
        awaitTrue { studioTwo.collection("settings").document("admin").get().result.getString("studioName") == "Second Studio Films" }
        // db was taken before the first restart, so it still reads the default project, whose name
        // must be unchanged.
        assertEquals("Default Studio", db.collection("settings").document("admin").get().result.getString("studioName"))

        restart()
        openFromDrawer("Settings")
        // After the reset and a further restart, the app is back on the default project and the
        // override no longer shows.
        awaitTrue { compose.onAllNodes(hasText("Studio name") and hasText("Default Studio")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(shown("studio-two"))
    }
}
