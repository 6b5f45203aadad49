/*
 * Releases the thumbnail ExoPlayer once its disposable effect is disposed, ending that player's
 * use.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ReleaseThumbnailPlayerOnDispose(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
