/*
 * Writes each progress value the downloader reports into the shared progress state.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.runtime.MutableState

class ReportFileDownloadProgress(
    private val fileDownloadProgress: MutableState<Float?>
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        fileDownloadProgress.value = progress
    }
}
