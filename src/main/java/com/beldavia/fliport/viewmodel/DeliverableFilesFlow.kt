/*
 * Wraps an upstream flow of file lists. Each collector receives every upstream list filtered down
 * to its deliverable files, one list per emission.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeliverableFilesFlow(private val upstream: Flow<List<FileItem>>) : Flow<List<FileItem>> {
    override suspend fun collect(collector: FlowCollector<List<FileItem>>) {
        upstream.collect(DeliverableFilesCollector(collector))
    }
}
