package com.beldavia.fliport.ui.auth

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Compose calls dispose when the effect leaves composition, releasing the player.
 */
class ExoPlayerReleaser(private val exoPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
