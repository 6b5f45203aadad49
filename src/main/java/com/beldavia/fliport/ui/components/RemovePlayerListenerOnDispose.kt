/*
 * Unregisters one Player.Listener from an ExoPlayer when a Compose DisposableEffect is disposed.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class RemovePlayerListenerOnDispose(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        // Does not release the player; only this listener stops receiving its callbacks.
        exoPlayer.removeListener(listener)
    }
}
