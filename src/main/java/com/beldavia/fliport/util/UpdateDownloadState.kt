/*
 * Closed set of in-app update download states, from idle through progress to ready, or failed with
 * a message.
 */
package com.beldavia.fliport.util

/**
 * In-app update download state.
 */
sealed class UpdateDownloadState {
    data object Idle : UpdateDownloadState()
    data class Downloading(val progress: Int) : UpdateDownloadState()
    data object ReadyToInstall : UpdateDownloadState()
    data class Failed(val message: String) : UpdateDownloadState()
}
