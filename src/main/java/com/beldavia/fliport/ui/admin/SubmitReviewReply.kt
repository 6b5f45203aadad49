/*
 * Forwards reply text to the view model as the admin comment on this file's review feedback, keyed
 * by its id.
 */
package com.beldavia.fliport.ui.admin

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.AdminViewModel

class SubmitReviewReply(
    private val viewModel: AdminViewModel,
    private val file: FileItem
) : (String) -> Unit {
    override fun invoke(reply: String) {
        viewModel.updateReviewFeedbackAdminComment(file.id, reply)
    }
}
