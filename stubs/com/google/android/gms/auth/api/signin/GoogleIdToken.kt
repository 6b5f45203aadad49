// Part of the Google Sign-In stand-in: the ID token it issues is an unsigned JWT
// ("header.payload.") whose payload holds the account's "email" claim. The Firebase
// Auth stand-in reads the email claim back when it signs in with a Google credential.
package com.google.android.gms.auth.api.signin

import org.json.JSONObject
import java.util.Base64

internal object GoogleIdToken {
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    fun issue(email: String): String {
        val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val claims = JSONObject().put("email", email)
        return "$header.${encoder.encodeToString(claims.toString().toByteArray())}."
    }

    /** The email claim, or null when the token is not one of these. */
    fun email(token: String): String? = runCatching {
        val payload = String(Base64.getUrlDecoder().decode(token.split('.')[1]))
        JSONObject(payload).getString("email").trim().lowercase().takeIf { it.isNotBlank() }
    }.getOrNull()
}
