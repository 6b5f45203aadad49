/*
 * Robolectric tests of the request-access wizard that MainActivity opens when a signed-out user
 * enters an email that has a quote. Each test seeds a quote and starts through openWizardFor,
 * which types the email, taps Continue and waits for Step 1 of 4. The test then drives the form by
 * its labels through field and click. Results are checked on screen and in Firestore's users,
 * projects, tasks and mail collections. signedOut and closeActivity run around every test, so no
 * session or pending write carries over from one test to the next.
 */
package com.beldavia.fliport.ui.auth

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.MainActivity
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.UserStatus
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The request-access wizard, reached from the login screen with a quoted email, on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1800dp")
class RequestAccessTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Holds whichever activity openWizardFor launched, so closeActivity can close it; it stays
     * null if a test fails before any launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    // Closing the activity runs its last work, so no settings write is left waiting for the next test.
    @After
    fun closeActivity() {
        scenario?.close()
    }

    // The settings store outlives a test, so a session saved by an earlier sign-up is dropped.
    @Before
    fun signedOut() = runBlocking { PreferencesRepository(app).clearSession() }

    /**
     * Seeds a quote keyed by id, with a fixed client name and amount. The email is what the login
     * lookup matches, and the title is what the wizard's quote step shows.
     */
    private fun quote(id: String, email: String, title: String) =
        db.collection("quotes").document(id).set(
            Quote(id = id, title = title, clientName = "Nala Banda", clientEmail = email, amount = 5000.0, serviceCategory = "Animation")
        )

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun awaitShown(text: String) = compose.waitUntil(15_000) { shown(text) }

    /**
     * hasSetTextAction keeps the match to editable fields, so a heading or hint with the same
     * words as the label is not picked up.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * performScrollTo runs before the click, because the control may sit below the visible part of
     * the window; hasClickAction leaves out plain text with the same words.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /** Signs in with [email] on the login screen, which opens the wizard for its quote. */
    private fun openWizardFor(email: String): ActivityScenario<MainActivity> {
        // The scenario is also stored in the field, so closeActivity closes it after the test.
        val scenario = ActivityScenario.launch(MainActivity::class.java).also { this.scenario = it }
        awaitShown("Email")
        field("Email").performTextInput(email)
        click("Continue")
        // Reaching the first step's title shows that the email was matched to a quote.
        awaitShown("Step 1 of 4")
        return scenario
    }

    /**
     * Fills both step-one fields. aBlankRequiredFieldStopsTheWizardWithItsMessage types only the
     * phone number instead, so that the brand name stays blank.
     */
    private fun fillDetails() {
        field("Brand or company name").performTextInput("Nala Studio")
        field("Phone number").performTextInput("971234567")
    }

    @Test
    fun aNewClientCompletesTheWizardAndTheirAccountProjectAndTasksAreStored() {
        // Each test uses its own email and quote id, because documents from earlier tests remain
        // in the store and the single() checks below would otherwise find more than one match.
        val email = "nala.new@example.com"
        // The angle brackets in the title are there so the final check can see them escaped in the
        // mail.
        quote("q_wizard_new", email, "Launch Film <Teaser>")
        // These admin emails become the recipients asserted on the sign-up mail below.
        db.collection("settings").document("admin").set(AdminSettings(adminEmails = listOf("studio@example.com")))
        // A 2,000-byte file in the cache directory, used as the proof of payment returned from the
        // picker.
        val proof = File(app.cacheDir, "deposit-slip.pdf").apply { writeBytes(ByteArray(2_000)) }
        val scenario = openWizardFor(email)

        fillDetails()
        click("Continue")
        awaitShown("Launch Film <Teaser>")
        click("Continue to agreement")
        // The agreement has one toggleable node; onNode would throw if there were two.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        field("Signature (type your full name)").performTextInput("Nala Banda")
        click("Already paid? Upload proof of payment")
        // The upload button started an activity for result. The shadow takes that request off its
        // list and answers it with RESULT_OK and the proof's file Uri, as a picker would.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(proof)))
        }
        click("Submit and create my account")
        awaitShown("Welcome, Nala Banda")

        // single() fails on zero users or on two users with this email, so the sign-up must create
        // exactly one, and that user must be PENDING.
        val user = db.collection("users").whereEqualTo("email", email).get().result.toObjects(AppUser::class.java).single()
        assertEquals(UserStatus.PENDING, user.status)
        // The project is found through the new user's id and must point back to the quote that the
        // email matched; at least one task must exist for it.
        val project = db.collection("projects").whereEqualTo("clientId", user.id).get().result.toObjects(Project::class.java).single()
        assertEquals("q_wizard_new", project.sourceQuoteId)
        assertTrue(db.collection("tasks").whereEqualTo("projectId", project.id).get().result.documents.isNotEmpty())
        // The studio's sign-up email shows the brief as text, its markup escaped.
        compose.waitUntil(15_000) { db.collection("mail").get().result.documents.isNotEmpty() }
        // single() also fails if more than one mail document is present when the wait ends.
        val mail = db.collection("mail").get().result.documents.single()
        assertEquals(listOf("studio@example.com"), mail.get("to"))
        // The title's < and > must appear as &lt; and &gt; inside the Brief paragraph.
        assertTrue(mail.getString("html")!!.contains("<strong>Brief:</strong> Launch Film &lt;Teaser&gt;</p>"))
    }

    @Test
    fun aQuotedEmailFindsItsQuote() {
        // Two quotes with different emails: the wizard opens for the first one, and editing its
        // Email field must switch it to the second quote.
        quote("q_wizard_first", "nala.first@example.com", "First Cut")
        quote("q_wizard_other", "nala.other@example.com", "Brand Refresh")
        openWizardFor("nala.first@example.com")

        fillDetails()
        // The field is cleared first, because performTextInput adds to the text already there.
        field("Email").performTextClearance()
        field("Email").performTextInput("nala.other@example.com")
        click("Continue")

        // Brand Refresh is only the second quote's title, so seeing it shows that the lookup used
        // the edited email.
        awaitShown("Brand Refresh")
    }

    @Test
    fun aBlankRequiredFieldStopsTheWizardWithItsMessage() {
        quote("q_wizard_blank", "nala.blank@example.com", "Promo Reel")
        openWizardFor("nala.blank@example.com")

        // Only the phone is filled, so Continue must stop on step one with the brand-name message.
        field("Phone number").performTextInput("971234567")
        click("Continue")

        awaitShown("Please enter your brand or company name.")
        assertTrue(shown("Step 1 of 4"))
    }

    @Test
    fun anAdminSessionOnTheWizardOpensTheAdminDashboard() {
        quote("q_wizard_admin", "nala.admin@example.com", "Studio Reel")
        // A file document, so that the admin dashboard has a card to show once it opens.
        db.collection("files").document("f_showreel").set(FileItem(id = "f_showreel", name = "showreel-final.mp4", ext = "mp4"))
        val scenario = openWizardFor("nala.admin@example.com")

        // ViewModelProvider over the activity returns the AuthViewModel kept in the activity's
        // ViewModelStore, and adminLogin is called on it directly with an empty string.
        scenario.onActivity { ViewModelProvider(it)[AuthViewModel::class.java].adminLogin("") }
        awaitShown("Dashboard")
        awaitShown("showreel-final.mp4")

        // The test moves from Dashboard to Clients, then presses back through the activity's
        // onBackPressedDispatcher; Dashboard must come back.
        click("Clients")
        compose.waitUntil(15_000) { !shown("Dashboard") }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        awaitShown("Dashboard")
    }
}
