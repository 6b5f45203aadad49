/*
 * On click, writes the task's id into shared Compose state that records which task is being
 * attached.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.ProjectTask

internal class AttachTaskAction(
    private val task: ProjectTask,
    private val attachingTaskId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        attachingTaskId.value = task.id
    }
}
