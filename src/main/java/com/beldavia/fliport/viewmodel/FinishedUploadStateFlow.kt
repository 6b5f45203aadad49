/*
 * Wraps an upload-state flow so each collector receives only Success and Error states, in upstream
 * order.
 */
package com.beldavia.fliport.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FinishedUploadStateFlow(private val upstream: Flow<UploadState>) : Flow<UploadState> {
    override suspend fun collect(collector: FlowCollector<UploadState>) {
        upstream.collect(FinishedUploadStateCollector(collector))
    }
}
