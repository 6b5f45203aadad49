/*
 * Grabs the video frame nearest a playback position, from the local file if one is given or else
 * from the stream URL. It then updates Compose state on the main thread, either storing the bitmap
 * behind a 120 ms flash or showing a toast for a missing frame or an error, and finally clears the
 * capturing flag.
 */
package com.beldavia.fliport.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.captureVideoFrame(
    localFile: File?,
    streamUrl: String?,
    posMs: Long,
    showFlash: MutableState<Boolean>,
    capturedFrame: MutableState<Bitmap?>,
    context: Context,
    isCapturing: MutableState<Boolean>,
) {
    runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            if (localFile != null) {
                retriever.setDataSource(localFile.absolutePath)
            } else {
                val url = streamUrl ?: error("Video is not available for screenshot")
                retriever.setDataSource(url, emptyMap<String, String>())
            }
            // Time is in microseconds, so 1500 ms becomes 1_500_000; OPTION_CLOSEST may return a
            // frame that is not a key frame.
            retriever.getFrameAtTime(posMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
        } finally { retriever.release() }
    }.onSuccess { bmp ->
        if (bmp != null) {
            withContext(Dispatchers.Main) { storeCapturedFrame(bmp, showFlash, capturedFrame) }
            delay(120)
            withContext(Dispatchers.Main) { hideFlash(showFlash) }
        } else {
            withContext(Dispatchers.Main) { showCaptureUnavailable(context) }
        }
    }.onFailure { e ->
        withContext(Dispatchers.Main) { showFrameCaptureError(context, e) }
    }
    // Runs after the success or failure handler finishes.
    withContext(Dispatchers.Main) { resetCapturing(isCapturing) }
}
