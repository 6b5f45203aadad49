/*
 * Turns each upstream task list into the number of tasks in review status, emitting one count per
 * list.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Only tasks whose status is exactly REVIEW are counted.
 */
class ReviewTaskCountFlow(
    private val upstream: Flow<List<ProjectTask>>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // An empty list, or one with no review tasks, emits zero.
        upstream.collect { tasks ->
            collector.emit(tasks.count { it.status == TaskStatus.REVIEW })
        }
    }
}
