package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState

/**
 * Stores each progress value unchanged and unclamped, so downloadProgress readers recompose.
 */
internal class DownloadProgressListener(
    private val downloadProgress: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(p: Float) {
        downloadProgress.value = p
    }
}
