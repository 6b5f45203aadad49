/*
 * Re-emits each upstream file list narrowed to files that need approval and are still pending,
 * keeping upstream order.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PendingApprovalFilesFlow(
    private val upstream: Flow<List<FileItem>>
) : Flow<List<FileItem>> {
    override suspend fun collect(collector: FlowCollector<List<FileItem>>) {
        upstream.collect { files ->
            collector.emit(
                files.filter {
                    // Both checks must pass: a pending file whose requiresApproval is false is
                    // dropped.
                    it.requiresApproval &&
                            it.approvalStatus == FileApprovalStatus.PENDING
                }
            )
        }
    }
}
