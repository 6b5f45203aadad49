/*
 * Sets a thumbnail player's ready flag in Compose state and then invokes a callback on each
 * STATE_READY report.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class ThumbnailPlayerReadyListener(
    private val onReady: () -> Unit,
    private val isReady: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // The flag is only ever set to true here, while onReady can run several times if the
        // player returns to READY.
        if (playbackState == Player.STATE_READY) {
            isReady.value = true
            onReady()
        }
    }
}
