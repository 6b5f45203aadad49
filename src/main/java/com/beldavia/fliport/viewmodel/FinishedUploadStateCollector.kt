/*
 * Forwards only finished upload states, Success or Error, to downstream; Idle and Uploading values
 * are dropped.
 */
package com.beldavia.fliport.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class FinishedUploadStateCollector(private val downstream: FlowCollector<UploadState>) : FlowCollector<UploadState> {
    override suspend fun emit(value: UploadState) { if (value is UploadState.Success || value is UploadState.Error) { downstream.emit(value) } }
}
