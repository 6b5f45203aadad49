package com.beldavia.fliport.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/** captureVideoFrame calls this on the main thread with the grabbed frame; the flash shows at once. */
internal fun storeCapturedFrame(
    bmp: Bitmap,
    showFlash: MutableState<Boolean>,
    capturedFrame: MutableState<Bitmap?>,
) {
    capturedFrame.value = bmp
    showFlash.value = true
}
