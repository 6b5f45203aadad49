/*
 * Re-emits each upstream file list holding only approved files, newest upload first, with one
 * output per input list.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ApprovedFilesFlow(
    private val upstream: Flow<List<FileItem>>
) : Flow<List<FileItem>> {
    override suspend fun collect(collector: FlowCollector<List<FileItem>>) {
        upstream.collect { files ->
            val approved = files.filter {
                it.approvalStatus == FileApprovalStatus.APPROVED
            }
            // Sorting runs after filtering; an empty upstream list still emits an empty list
            // rather than being skipped.
            collector.emit(approved.sortedByDescending { it.uploadedAt })
        }
    }
}
