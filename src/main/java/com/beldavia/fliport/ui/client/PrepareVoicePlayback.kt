/*
 * Prepares a MediaPlayer with a message's audio by file id, then on the main thread clears loading
 * and, on success, starts playback and sets ready and playing.
 */
package com.beldavia.fliport.ui.client

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun prepareVoicePlayback(
    mediaPlayer: MediaPlayer,
    message: Message,
    isPlaying: MutableState<Boolean>,
    playbackProgress: MutableState<Float>,
    isLoadingPreparation: MutableState<Boolean>,
    readyToPlay: MutableState<Boolean>
) {
    // Any exception in these steps makes prepared false, leaving playback unstarted.
    val prepared = runCatching {
        mediaPlayer.setDataSource("https://drive.google.com/uc?export=download&id=" + message.fileId)
        // On completion, playback resets to stopped at zero progress.
        mediaPlayer.setOnCompletionListener {
            isPlaying.value = false
            playbackProgress.value = 0f
        }
        mediaPlayer.prepare()
    }.isSuccess
    // Player state is only touched on the main thread once preparation has finished.
    withContext(Dispatchers.Main) {
        isLoadingPreparation.value = false
        if (prepared) {
            readyToPlay.value = true
            mediaPlayer.start()
            isPlaying.value = true
        }
    }
}
