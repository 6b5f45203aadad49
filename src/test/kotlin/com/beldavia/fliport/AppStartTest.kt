/*
 * Drives MainActivity under Robolectric through the login flows: the opening screen, the offline
 * banner, blank input, admin sign-in by Google and by password, cancelled Google sign-in, client
 * password sign-in, guest browsing, the account picker and the forced update screen. The rule
 * chain runs the setup resource before the compose rule launches the activity, so the app opens
 * signed out and with settings/admin already written. Each test seeds Firestore or preferences,
 * types an email through continueWith, then polls with waitFor or waitForText until the expected
 * text or stored session appears. stamp keeps each test's emails, ids, titles and passwords apart
 * from records left by earlier tests.
 */
package com.beldavia.fliport

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AppUpdateInfo
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.model.UserStatus
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import standin.DriveStandIn

/** Starts MainActivity as a user would meet it and signs in through the login screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Firestore instance that the tests write settings, users and services into before or while
     * the app reads them.
     */
    private val db = FirebaseFirestore.getInstance()
    /**
     * A getter, so each use builds a new PreferencesRepository on the application context;
     * session() and the account picker test read what the app itself stored there.
     */
    private val prefs get() = PreferencesRepository(ApplicationProvider.getApplicationContext<Application>())
    private val stamp = System.nanoTime()

    // The stand-ins' stores outlive a test, so each test starts signed out, with the studio's
    // configured admin email, and uses its own accounts and records.
    private val standIns = object : ExternalResource() {
        // Clearing the session makes the app open on login. The merge write keeps the other fields
        // of settings/admin but resets adminEmails to the configured admin alone, which also drops
        // the extra email that the Google test adds.
        override fun before() {
            DriveStandIn.start()
            runBlocking { prefs.clearSession() }
            db.collection("settings").document("admin")
                .set(mapOf("adminEmails" to listOf(BuildConfig.ADMIN_EMAIL)), SetOptions.merge())
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    /** Runs the app (main looper, its clock and the composition) until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Up to 400 rounds, each advancing the main looper clock by 50 ms, so about 20 s of app
        // time passes before the wait fails.
        repeat(400) {
            compose.waitForIdle()
            // Checked right after waitForIdle, so a condition that already holds returns without
            // moving the clock.
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The short real sleep lets work on other threads progress between rounds.
            Thread.sleep(5)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Matches nodes whose text is exactly this string; fetchSemanticsNodes returns an empty list
     * instead of failing when nothing matches.
     */
    private fun waitForText(text: String) =
        waitFor(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun continueWith(email: String) {
        // onNode needs exactly one node that accepts text, so this is only called while the email
        // field is the only text field.
        compose.onNode(hasSetTextAction()).performTextInput(email)
        compose.onNodeWithText("Continue").performClick()
    }

    /**
     * Stored role and user id as a pair; both are null when nobody is signed in.
     */
    private fun session() = runBlocking { prefs.loggedInUserRole.first() to prefs.loggedInUserId.first() }

    @Test
    fun opensOnTheLoginScreen() {
        compose.onNodeWithText("Welcome back").assertIsDisplayed()
        compose.onNodeWithText("Continue").assertIsDisplayed()
        // assertExists passes even if the version line is not on screen.
        compose.onNodeWithText("Version 2.4").assertExists()
    }

    @Test
    fun offlineBannerFollowsTheNetwork() {
        // Robolectric's network has no internet capability, so the app starts offline.
        compose.onNodeWithText("No internet connection").assertIsDisplayed()
        val cm = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        // Calls onAvailable on every registered network callback; the banner must go without the
        // shadow's capabilities changing.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        compose.onNodeWithText("No internet connection").assertDoesNotExist()
    }

    @Test
    fun blankEmailIsRefusedWithItsMessage() {
        // Whitespace-only input counts as blank, so Continue stays disabled and the prompt stays.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        compose.onNodeWithText("Enter your email — we'll find your account.").assertIsDisplayed()
    }

    // Checks that login was left for the admin's route with the admin's session stored; the
    // admin shell's own screens are tested with them.
    @Test
    fun adminSignsInWithGoogleAndReachesTheAdminShell() {
        // A second admin email, so the configured admin's password account stays as it is.
        val email = "owner-$stamp@studio.example"
        // Adds a second admin email next to the configured one; the next setup's merge puts the
        // list back.
        db.collection("settings").document("admin").set(mapOf("adminEmails" to listOf(BuildConfig.ADMIN_EMAIL, email)), SetOptions.merge())
        continueWith(email)
        waitForText("Continue with Google")
        compose.onNodeWithText("Continue with Google").performClick()

        // The Google Sign-In stand-in's chooser is answered with that admin account.
        val activity = shadowOf(compose.activity)
        // Robolectric records the sign-in activity instead of running it, and the test answers
        // that request with RESULT_OK and the chosen email as an extra.
        val request = activity.nextStartedActivityForResult
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("email", email))
        waitForText("Remember this account?")
        // The remember prompt is declined before the session is checked.
        compose.onNodeWithText("Not now").performClick()

        // The admin session stores role ADMIN with the fixed id admin, not the Firebase uid.
        waitFor("the admin session") { session() == ("ADMIN" to "admin") }
        compose.onNodeWithText("Continue with Google").assertDoesNotExist()
        // The signed-in Firebase user is the account returned by the sign-in result, not the
        // configured admin.
        assertEquals(email, FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun adminSignsInWithTheConfiguredPasswordAndReachesTheAdminShell() {
        // The admin password lives in settings/adminSecurity; without merge this write replaces
        // the whole document.
        db.collection("settings").document("adminSecurity").set(mapOf("password" to "studio-$stamp"))
        continueWith(BuildConfig.ADMIN_EMAIL)
        waitForText("Sign in with password")
        // Two text fields are on screen now, so hasText narrows the match to the password field.
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("studio-$stamp")
        compose.onNodeWithText("Sign in with password").performClick()

        // Only the role is checked; the admin id is checked by the Google test.
        waitForText("Hi, Admin")
        assertEquals("ADMIN", session().first)
    }

    @Test
    fun cancelledGoogleSignInLeavesTheAdminOnLogin() {
        continueWith(BuildConfig.ADMIN_EMAIL)
        waitForText("Continue with Google")
        compose.onNodeWithText("Continue with Google").performClick()

        val activity = shadowOf(compose.activity)
        // A cancelled result with no data must leave both role and id unset.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        waitForText("Sign-in was cancelled.")
        assertEquals(null to null, session())
    }

    // Checks that login was left for the client's route with the client's session stored; the
    // client portal's own screens are tested with them.
    @Test
    fun clientSignsInWithPasswordAndReachesTheDashboard() {
        val email = "client$stamp@films.example"
        // Reading result directly needs the sign-up task to be finished already; an unfinished
        // task would throw here.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "pw-4821").result.user!!.uid
        // The user document is keyed by the auth uid, so the app can find this account by that
        // uid.
        db.collection("users").document(uid)
            .set(AppUser(id = uid, name = "Nova Films", email = email, status = UserStatus.ACTIVE, hasPassword = true))

        continueWith(email)
        waitForText("Sign in")
        compose.onNode(hasSetTextAction()).performTextInput("pw-4821")
        compose.onNodeWithText("Sign in").performClick()

        // The client session stores role CLIENT with the Firebase uid as its id.
        waitFor("the client session") { session() == ("CLIENT" to uid) }
        compose.onNodeWithText("Forgot password?").assertDoesNotExist()
    }

    @Test
    fun guestWithoutAQuoteSeesTheActiveServices() {
        // One active service and one with active set to false; only the first may be listed.
        db.collection("services").document("film$stamp").set(Service(id = "film$stamp", title = "Brand film $stamp", priceFrom = 900.0))
        db.collection("services").document("old$stamp").set(Service(id = "old$stamp", title = "Retired $stamp", active = false))

        // This email has no user record, which is what brings up the guest option.
        continueWith("nobody$stamp@guest.example")
        waitForText("Browse as guest")
        compose.onNodeWithText("Browse as guest").performClick()

        waitForText("Brand film $stamp")
        compose.onNodeWithText("Our services").assertIsDisplayed()
        compose.onNodeWithText("Retired $stamp").assertDoesNotExist()

        // The top bar's Back, then the system's, return to the login screen, and it stays.
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Welcome back")
        continueWith("nobody$stamp@guest.example")
        waitForText("Browse as guest")
        compose.onNodeWithText("Browse as guest").performClick()
        waitForText("Our services")
        // System back goes through the activity's dispatcher on the UI thread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("Welcome back")
        // Another half second of looper time shows that the services screen does not come back
        // after returning to login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.onNodeWithText("Our services").assertDoesNotExist()
    }

    @Test
    fun theAccountPickerListsTheRememberedAccountsAndRemoveForgetsOne() {
        runBlocking {
            // Two remembered accounts are saved before the login screen settles, so it shows
            // Continue as.
            prefs.saveRememberedAccount("ada$stamp@example.com", "Ada Lane", "")
            prefs.saveRememberedAccount("bo$stamp@example.com", "Bo Reed", "")
        }
        waitForText("Continue as")
        // This button opens the account chooser.
        compose.onNodeWithText("\uD83D\uDD0D").performClick()

        waitForText("Choose an account")
        compose.onNodeWithText("Ada Lane").assertIsDisplayed()
        // Remove is matched inside the row holding the first account's name, so only that
        // account's button is clicked.
        compose.onNode(hasContentDescription("Remove") and hasAnyAncestor(hasText("Ada Lane"))).performClick()
        // Polls preferences until only the second account remains.
        waitFor("Ada forgotten") { runBlocking { prefs.rememberedAccounts.first() }.map { it.email } == listOf("bo$stamp@example.com") }
    }

    @Test
    fun updateAboveTheRunningVersionShowsTheUpdateScreen() {
        val update = db.collection("settings").document("appUpdate")
        try {
            // Version code 12 is above the running app's code, so the app shows the update screen
            // in place of the login screen.
            update.set(AppUpdateInfo(latestVersionCode = 12, latestVersionName = "2.2", downloadUrl = "http://127.0.0.1:1/fliport.apk"))
            waitForText("Update Required")
            compose.onNodeWithText("A new version (v2.2) is available. Please update to continue.").assertIsDisplayed()
            compose.onNodeWithText("Continue").assertDoesNotExist()
        } finally {
            // Deleting in finally stops the update record from blocking tests that run afterwards.
            update.delete()
        }
    }
}
