/*
 * Forwards message lists into the collector from a source picked once per call by the demo flag.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.data.DemoRepository
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.UserRole
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest

// Demo mode serves the demo messages, otherwise the current user's messages.
internal suspend fun emitMessages(collector: FlowCollector<List<Message>>, demo: Boolean, model: ClientViewModel) {
    collector.emitAll(
        if (demo) {
            DemoRepository.messages
        } else {
            // With no user set nothing flows; when the user changes, flatMapLatest cancels the old
            // user's message query, which asks for the CLIENT role only.
            model._currentUser.filterNotNull().flatMapLatest { user -> model.firebase.observeMessages(user, listOf(UserRole.CLIENT)) }
        }
    )
}
