/*
 * Used by the preview download; it stores each reported progress value in the shared progress
 * state.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.runtime.MutableState

class ReportPreviewDownloadProgress(
    private val fileDownloadProgress: MutableState<Float?>
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        fileDownloadProgress.value = progress
    }
}
