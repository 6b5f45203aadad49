package com.beldavia.fliport.ui.client

import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File

/**
 * Shares the annotated frame [file] through the view model.
 */
internal suspend fun shareAnnotatedFrame(
    model: ClientViewModel,
    file: File,
    name: String,
    desc: String,
    onProgress: (Long, Long) -> Unit
) {
    // Suspends until the view model call returns; any exception propagates to the caller.
    model.shareAnnotatedFrame(file, name, desc, onProgress)
}
