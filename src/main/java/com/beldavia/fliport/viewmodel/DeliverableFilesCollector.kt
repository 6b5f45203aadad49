package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileItem
import kotlinx.coroutines.flow.FlowCollector

// Keeps the files marked as final deliverables; an empty list is still passed on.
class DeliverableFilesCollector(private val downstream: FlowCollector<List<FileItem>>) : FlowCollector<List<FileItem>> {
    override suspend fun emit(value: List<FileItem>) = downstream.emit(value.filter { it.isDeliverable })
}
