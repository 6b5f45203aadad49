/*
 * Writes each progress value it receives into the shared download progress state.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState

internal class DownloadProgressListener(
    private val downloadProgress: MutableState<Float?>,
) : (Float) -> Unit {
    override fun invoke(p: Float) {
        downloadProgress.value = p
    }
}
