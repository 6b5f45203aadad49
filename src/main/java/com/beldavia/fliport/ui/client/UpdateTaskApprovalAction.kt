/*
 * Forwards a new needs-approval value with the task id to the admin view model, and does nothing
 * when that model is null.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.viewmodel.AdminViewModel

internal class UpdateTaskApprovalAction(
    private val adminViewModel: AdminViewModel?,
    private val task: ProjectTask
) : (Boolean) -> Unit {
    override fun invoke(needsApproval: Boolean) {
        adminViewModel?.updateTaskNeedsApproval(task.id, needsApproval)
    }
}
