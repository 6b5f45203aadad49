/*
 * Releases the held ExoPlayer when a Compose DisposableEffect is disposed.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ReleasePlayerOnDispose(
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        // A released player cannot be used again.
        exoPlayer.release()
    }
}
