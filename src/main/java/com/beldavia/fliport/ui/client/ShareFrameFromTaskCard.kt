/*
 * Exposes annotated-frame sharing as a suspend callable, passing every argument straight to the
 * view model and suspending until it returns.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File

class ShareFrameFromTaskCard(private val viewModel: ClientViewModel) {
    suspend operator fun invoke(
        file: File,
        fileName: String,
        description: String,
        onProgress: (Long, Long) -> Unit
    ) {
        viewModel.shareAnnotatedFrame(file, fileName, description, onProgress)
    }
}
