/*
 * Suspends for the first upload state, then runs onDone on success or stores the error message in
 * _opError.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.util.UploadForegroundService
import kotlinx.coroutines.flow.first

suspend fun ClientViewModel.awaitSubmitTaskForReview(onDone: () -> Unit) {
    // Any other state leaves onDone uncalled and _opError unchanged.
    when (val state = FinishedUploadStateFlow(UploadForegroundService.state).first()) {
        is UploadState.Success -> onDone()
        is UploadState.Error -> _opError.value = state.message
        else -> {}
    }
}
