/*
 * Holds a task so that a click passes the whole task, not its id, to approveTaskAttachment.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.viewmodel.ClientViewModel

internal class ApproveTaskAction(
    private val viewModel: ClientViewModel,
    private val task: ProjectTask
) : () -> Unit {
    override fun invoke() {
        viewModel.approveTaskAttachment(task)
    }
}
