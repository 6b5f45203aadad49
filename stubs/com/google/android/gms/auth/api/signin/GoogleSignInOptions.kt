// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Sign-In): what a
// sign-in asks for (ID token for a server client id, email, profile).
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(
    internal val serverClientId: String?,
    internal val requestEmail: Boolean,
    internal val requestProfile: Boolean,
) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var email = options.requestEmail
        private var profile = options.requestProfile

        /**
         * Stores any id as given, whereas Google Sign-In rejects an empty one or a second,
         * different id.
         */
        fun requestIdToken(serverClientId: String): Builder = apply { this.serverClientId = serverClientId }
        fun requestEmail(): Builder = apply { email = true }
        fun requestProfile(): Builder = apply { profile = true }
        fun build(): GoogleSignInOptions = GoogleSignInOptions(serverClientId, email, profile)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, requestEmail = false, requestProfile = true)
    }
}
