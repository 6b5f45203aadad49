/*
 * Releases the stream ExoPlayer when its disposable effect leaves composition; the player cannot
 * be reused afterwards.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ReleaseStreamPlayerOnDispose(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
