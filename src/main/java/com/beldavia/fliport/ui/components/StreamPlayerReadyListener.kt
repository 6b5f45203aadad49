/*
 * Marks a stream player as ready in Compose state and then runs a callback when playback reaches
 * STATE_READY.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class StreamPlayerReadyListener(
    private val onReady: () -> Unit,
    private val isReady: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Other states never clear the flag, and re-entering READY after buffering calls onReady
        // again.
        if (playbackState == Player.STATE_READY) {
            isReady.value = true
            onReady()
        }
    }
}
