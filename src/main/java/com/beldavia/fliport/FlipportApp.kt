package com.beldavia.fliport

import android.app.Application

/** The application class named in the manifest. */
class FlipportApp : Application() {
    companion object {
        /** Whether the signed-in session is the admin's; set at sign-in, restore and logout. */
        @Volatile
        var isAdminSession: Boolean = false
            private set

        fun setAdminSession(isAdmin: Boolean) {
            isAdminSession = isAdmin
        }
    }
}
