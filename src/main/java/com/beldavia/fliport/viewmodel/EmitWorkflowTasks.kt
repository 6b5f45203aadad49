/*
 * Forwards the client workflow tasks for the given user's id into the collector, or a single empty
 * list in demo mode.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.ProjectTask
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun emitWorkflowTasks(collector: FlowCollector<List<ProjectTask>>, user: AppUser, model: ClientViewModel) {
    collector.emitAll(
        if (model._demoMode.value) {
            flowOf(emptyList())
        } else {
            model.firebase.observeClientWorkflowTasks(user.id)
        }
    )
}
