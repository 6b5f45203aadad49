// Stand-in for Firebase Authentication (com.google.firebase.auth): a plain in-memory account table
// per Firebase project in the process; getInstance() gives that of the project that the FirebaseApp
// stand-in serves now. Email accounts have a password; Google accounts are found or made from the email
// claim of the ID token that the Google Sign-In stand-in issues; anonymous sign-in makes a new
// account with no email. Failures are the exceptions the app catches: FirebaseAuthInvalidUserException
// (no account for the email), FirebaseAuthInvalidCredentialsException (wrong password, bad token) and
// FirebaseAuthUserCollisionException (email already in use). Calls complete at once (see Task).
package com.google.firebase.auth

import com.google.android.gms.auth.api.signin.GoogleIdToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taskOf
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseAuth private constructor() {

    private class Account(val uid: String, val email: String?, var password: String?)

    private val lock = Any()
    private val accounts = LinkedHashMap<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = taskOf {
        synchronized(lock) {
            val account = byEmail(email)
                ?: throw FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier.")
            if (account.password == null || account.password != password)
                throw FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password.")
            signIn(account)
        }
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = taskOf {
        synchronized(lock) {
            if (byEmail(email) != null)
                throw FirebaseAuthUserCollisionException("The email address is already in use by another account.")
            signIn(add(email.trim().lowercase(), password))
        }
    }

    fun signInAnonymously(): Task<AuthResult> = taskOf { synchronized(lock) { signIn(add(null, null)) } }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = taskOf {
        synchronized(lock) {
            val email = credential.idToken?.let { GoogleIdToken.email(it) }
                ?: throw FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed.")
            signIn(byEmail(email) ?: add(email, null))
        }
    }

    fun sendPasswordResetEmail(email: String): Task<Void?> = taskOf {
        synchronized(lock) {
            byEmail(email)
                ?: throw FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier.")
        }
        null
    }

    fun signOut() {
        currentUser = null
    }

    internal fun emailOf(uid: String): String? = synchronized(lock) { accounts[uid]?.email }

    internal fun updatePassword(uid: String, password: String): Task<Void?> = taskOf {
        synchronized(lock) {
            (accounts[uid] ?: throw FirebaseAuthInvalidUserException("The user account has been deleted.")).password = password
        }
        null
    }

    private fun byEmail(email: String): Account? = accounts.values.firstOrNull { it.email == email.trim().lowercase() }

    private fun add(email: String?, password: String?): Account {
        val account = Account(UUID.randomUUID().toString().replace("-", "").take(28), email, password)
        accounts[account.uid] = account
        return account
    }

    private fun signIn(account: Account): AuthResult {
        val user = FirebaseUser(this, account.uid)
        currentUser = user
        return AuthResult(user)
    }

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(): FirebaseAuth =
            synchronized(instances) { instances.getOrPut(FirebaseApp.projectId) { FirebaseAuth() } }
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String) {
    val email: String? get() = auth.emailOf(uid)
    fun updatePassword(password: String): Task<Void?> = auth.updatePassword(uid, password)
}

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

open class FirebaseAuthException(message: String) : Exception(message)

class FirebaseAuthInvalidUserException(message: String) : FirebaseAuthException(message)

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseAuthException(message)

class FirebaseAuthUserCollisionException(message: String) : FirebaseAuthException(message)
