package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File

/**
 * Submits a review feedback frame for [task], reporting transferred bytes through [onProgress].
 */
internal suspend fun submitReviewFeedbackFrame(
    model: ClientViewModel,
    task: ProjectTask,
    file: File,
    name: String,
    desc: String,
    onProgress: (Long, Long) -> Unit
) {
    // Called directly, so cancelling the calling coroutine also cancels this view model call.
    model.submitReviewFeedbackFrame(task, file, name, desc, onProgress)
}
