/*
 * On effect disposal, removes the thumbnail ready listener from its player but leaves the player
 * itself running and unreleased.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class RemoveThumbnailListenerOnDispose(
    private val player: ExoPlayer,
    private val listener: ThumbnailPlayerReadyListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
