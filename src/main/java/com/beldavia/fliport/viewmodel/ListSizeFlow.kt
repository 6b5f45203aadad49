/*
 * Maps each upstream list to its element count, emitting one integer per list, including zero for
 * an empty list.
 */
package com.beldavia.fliport.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListSizeFlow(
    private val upstream: Flow<List<*>>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect { list ->
            collector.emit(list.size)
        }
    }
}
