/*
 * Hands screen orientation back to the system when a Compose DisposableEffect is disposed.
 */
package com.beldavia.fliport.ui.components

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

class ResetOrientationOnDispose(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity makes this a no-op; UNSPECIFIED clears any orientation the activity had
        // requested.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
