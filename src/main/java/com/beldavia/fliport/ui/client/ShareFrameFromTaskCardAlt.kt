package com.beldavia.fliport.ui.client

import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File

class ShareFrameFromTaskCardAlt(private val viewModel: ClientViewModel) {
    /**
     * Same delegation as ShareFrameFromTaskCard; the view model cannot tell the two apart.
     */
    suspend operator fun invoke(
        file: File,
        fileName: String,
        description: String,
        onProgress: (Long, Long) -> Unit
    ) {
        viewModel.shareAnnotatedFrame(file, fileName, description, onProgress)
    }
}
