/*
 * Releases the MediaActionSound when a Compose DisposableEffect is disposed.
 */
package com.beldavia.fliport.ui.components

import android.media.MediaActionSound
import androidx.compose.runtime.DisposableEffectResult

class ReleaseShutterSoundOnDispose(
    private val shutterSound: MediaActionSound
) : DisposableEffectResult {
    override fun dispose() {
        // The sound object must not be played after this.
        shutterSound.release()
    }
}
