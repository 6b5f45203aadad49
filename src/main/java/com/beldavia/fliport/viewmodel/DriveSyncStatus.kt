/*
 * Sync state is one of four fixed cases; only Done and Error carry data.
 */
package com.beldavia.fliport.viewmodel

sealed class DriveSyncStatus {
    object Idle    : DriveSyncStatus()
    object Syncing : DriveSyncStatus()
    data class Done(val added: Int) : DriveSyncStatus()
    data class Error(val message: String) : DriveSyncStatus()
}
