package com.beldavia.fliport.viewmodel

/**
 * State of the current Drive upload, shared through UploadForegroundService.state.
 * Uploading.progress is a fraction from 0 to 1; totalBytes is the file size, 0 while unknown.
 */
sealed class UploadState {
    data object Idle : UploadState()
    data class Uploading(val fileName: String, val progress: Float = 0f, val totalBytes: Long = 0L) : UploadState()
    data class Success(val fileName: String) : UploadState()
    data class Error(val message: String) : UploadState()
}
