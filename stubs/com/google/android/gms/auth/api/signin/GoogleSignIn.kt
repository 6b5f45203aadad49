// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn and its client):
// the sign-in intent names no real Google activity, so whoever plays the user (a test) answers it
// with an activity result whose intent carries the chosen account as string extras: "email"
// (required; none means the user cancelled), "photoUrl" and "idToken". When the
// result has no "idToken" one is issued for the email (see GoogleIdToken), as Google's servers
// would; the Firebase Auth stand-in accepts it through GoogleAuthProvider.getCredential.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taskOf

object GoogleSignIn {

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(context, options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> = taskOf {
        val email = data?.getStringExtra("email")?.takeIf { it.isNotBlank() } ?: throw ApiException(12501)
        GoogleSignInAccount(
            email = email,
            photoUrl = data.getStringExtra("photoUrl")?.let { Uri.parse(it) },
            idToken = data.getStringExtra("idToken") ?: GoogleIdToken.issue(email),
        )
    }
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {

    val signInIntent: Intent
        get() = Intent(ACTION_SIGN_IN)
            .setPackage(context.packageName)
            .putExtra("requestEmail", options.requestEmail)
            .putExtra("requestProfile", options.requestProfile)
            .putExtra("serverClientId", options.serverClientId)

    /** Nothing is cached between sign-ins here, so signing out only completes. */
    fun signOut(): Task<Void?> = taskOf { null }

    companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    }
}

class GoogleSignInAccount internal constructor(
    val email: String?,
    val photoUrl: Uri?,
    val idToken: String?,
)
