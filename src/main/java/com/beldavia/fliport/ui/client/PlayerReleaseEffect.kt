/*
 * Releases a MediaPlayer when its Compose disposable effect is disposed.
 */
package com.beldavia.fliport.ui.client

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class PlayerReleaseEffect(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer
) : DisposableEffectResult {
    override fun dispose() {
        with(scope) {
            // runCatching stops a failing release from throwing out of dispose.
            runCatching { player.release() }
        }
    }
}
