/*
 * Lifecycle states of an archive operation: idle, importing, archiving one client, finished, or
 * failed.
 */
package com.beldavia.fliport.viewmodel

sealed class ArchiveOpState {
    object Idle : ArchiveOpState()
    object Importing : ArchiveOpState()
    data class Archiving(val clientName: String) : ArchiveOpState()
    data class Done(val message: String) : ArchiveOpState()
    data class Error(val message: String) : ArchiveOpState()
}
