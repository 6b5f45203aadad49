/*
 * On click, asks the client view model to undo the held task's approval request, by id.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.viewmodel.ClientViewModel

internal class UndoTaskApprovalAction(
    private val viewModel: ClientViewModel,
    private val task: ProjectTask
) : () -> Unit {
    override fun invoke() {
        viewModel.undoTaskApprovalRequest(task.id)
    }
}
