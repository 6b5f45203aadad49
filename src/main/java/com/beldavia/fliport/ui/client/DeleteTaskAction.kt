/*
 * Holds a task so that a click asks the client view model to delete it by id.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.viewmodel.ClientViewModel

internal class DeleteTaskAction(
    private val viewModel: ClientViewModel,
    private val task: ProjectTask
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteTask(task.id)
    }
}
