/*
 * Detaches the stream ready listener from its player on effect disposal, so later state changes no
 * longer reach it.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class RemoveStreamListenerOnDispose(
    private val player: ExoPlayer,
    private val listener: StreamPlayerReadyListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
