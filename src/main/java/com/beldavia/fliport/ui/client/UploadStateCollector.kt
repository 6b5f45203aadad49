/*
 * Reacts to upload state emissions by showing a snackbar for error and success states, then
 * resetting the upload service's state after each one.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.material3.SnackbarHostState
import com.beldavia.fliport.util.UploadForegroundService
import com.beldavia.fliport.viewmodel.UploadState
import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector that handles a single [UploadState] emission. */
internal class UploadStateCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<UploadState> {
    override suspend fun emit(value: UploadState) {
        when (value) {
            is UploadState.Error -> {
                // showSnackbar suspends until the snackbar is dismissed or times out, so
                // resetState runs only afterwards and this emit call does not return until then.
                snackbarHostState.showSnackbar(value.message)
                UploadForegroundService.resetState()
            }
            is UploadState.Success -> {
                snackbarHostState.showSnackbar("✅ ${value.fileName} sent to studio")
                UploadForegroundService.resetState()
            }
            else -> { /* other states: no snackbar */ }
        }
    }
}
