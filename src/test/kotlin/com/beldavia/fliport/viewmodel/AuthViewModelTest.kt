/*
 * Drives AuthViewModel through its sign-in paths against the Firestore and Firebase Auth instances
 * and PreferencesRepository: admin password login, client email-then-password login with session
 * restore, onboarding sign-up, and a failed password reset. Each test calls one view model method,
 * then uses awaitState to wait on the main looper until the state flow holds the expected
 * AuthState subtype, and returns that state for asserts on its fields. The saved session is
 * cleared before every test so that a new view model never starts logged in from an earlier test.
 */
package com.beldavia.fliport.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.BuildConfig
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.UserStatus
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = FirebaseFirestore.getInstance()
    private val prefs = PreferencesRepository(app)

    @Before
    fun noSavedSession() = runBlocking { prefs.clearSession() }

    /** Runs the main looper until the view model's state matches. */
    private inline fun <reified S : AuthState> AuthViewModel.awaitState(): S {
        // Up to 500 rounds with a 10 ms sleep, about five seconds plus looper time, before the
        // test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            (state.value as? S)?.let { return it }
            Thread.sleep(10)
        }
        fail("state stayed ${state.value}, expected ${S::class.simpleName}")
        // fail always throws; this throw only gives the function an end the compiler accepts
        // without a return value.
        throw AssertionError()
    }

    @Test
    fun adminLogsInWithTheConfiguredPasswordOnly() {
        // The configured admin password is kept under the key password in the adminSecurity
        // document of settings.
        db.collection("settings").document("adminSecurity").set(mapOf("password" to "open-sesame"))
        val vm = AuthViewModel(app)

        vm.adminLogin("guess")
        // A wrong password must yield an Error state carrying exactly this message.
        assertEquals("Incorrect password.", vm.awaitState<AuthState.Error>().message)

        vm.adminLogin("open-sesame")
        vm.awaitState<AuthState.AdminLoggedIn>()
        // The Firebase account is made from the build settings on first login.
        assertEquals(BuildConfig.ADMIN_EMAIL, FirebaseAuth.getInstance().currentUser?.email)
        // After admin login, the saved session holds the build's admin uid.
        assertEquals(BuildConfig.ADMIN_UID, runBlocking { prefs.loggedInUserId.first() })
    }

    @Test
    fun clientSignsInAndANewViewModelRestoresTheSession() {
        // The auth account is made directly, and the Firestore user record with hasPassword = true
        // is paired with it under the same uid.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("nova@client.example", "pw-4821").result.user!!.uid
        db.collection("users").document(uid).set(
            AppUser(id = uid, name = "Nova Films", email = "nova@client.example", status = UserStatus.ACTIVE, hasPassword = true)
        )
        val vm = AuthViewModel(app)

        // The email is passed with spaces and capitals; the expected ClientNeedsPassword state
        // carries it trimmed and lowercased.
        vm.loginClient(" Nova@Client.example ")
        assertEquals("nova@client.example", vm.awaitState<AuthState.ClientNeedsPassword>().email)
        vm.loginClientWithPassword("nova@client.example", "pw-4821")
        assertEquals(uid, vm.awaitState<AuthState.ClientLoggedIn>().uid)

        // A fresh view model, with no call made on it, must reach ClientLoggedIn for the same uid
        // from the session the login saved.
        assertEquals(uid, AuthViewModel(app).awaitState<AuthState.ClientLoggedIn>().uid)
    }

    @Test
    fun onboardingSignUpCreatesTheClientProjectAndTasks() {
        val vm = AuthViewModel(app)
        vm.submitOnboarding(
            "Ada", "Lovelace", "Founder", "0977000000", "ada@engine.example",
            "Engine Co", "website", "A new site", "2027-03-01", null
        )
        val done = vm.awaitState<AuthState.OnboardingComplete>()

        val user = db.collection("users").document(done.clientId).get().result.toObject(AppUser::class.java)!!
        assertEquals("ada@engine.example", user.email)
        assertEquals(UserStatus.PENDING, user.status)
        val project = db.collection("projects").document(done.projectId).get().result
        assertEquals(done.clientId, project.getString("clientId"))
        // The project title joins the company name and the service with '#'.
        assertEquals("Engine Co#website", project.getString("title"))
        val tasks = db.collection("tasks").whereEqualTo("projectId", done.projectId).get().result.documents
        assertEquals(11, tasks.size)
        assertTrue(tasks.any { it.getString("title") == "Development \u2014 Backend" })
    }

    @Test
    fun passwordResetForAnUnknownEmailReportsTheError() {
        val vm = AuthViewModel(app)
        vm.sendPasswordReset("nobody@nowhere.example")
        // Only a fragment is checked: the "no user record" wording of the auth failure.
        assertTrue(vm.awaitState<AuthState.Error>().message.contains("no user record"))
    }
}
