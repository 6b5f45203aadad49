package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Same logic as ReviewTaskCountFlowA: only tasks whose status is exactly REVIEW are counted.
 */
class ReviewTaskCountFlowB(
    private val upstream: Flow<List<ProjectTask>>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect { tasks ->
            collector.emit(tasks.count { it.status == TaskStatus.REVIEW })
        }
    }
}
