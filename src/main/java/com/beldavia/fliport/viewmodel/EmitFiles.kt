/*
 * Forwards file lists into the collector from a source picked once per call by the demo flag.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.data.DemoRepository
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.UserRole
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest

// Demo mode serves the demo files, otherwise the current user's files.
internal suspend fun emitFiles(collector: FlowCollector<List<FileItem>>, demo: Boolean, model: ClientViewModel) {
    collector.emitAll(
        if (demo) {
            DemoRepository.files
        } else {
            // Nothing is emitted while no user is set, and a user change cancels the old user's
            // file query (CLIENT role only) before the new one starts.
            model._currentUser.filterNotNull().flatMapLatest { user -> model.firebase.observeFiles(user, listOf(UserRole.CLIENT)) }
        }
    )
}
