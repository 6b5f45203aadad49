/*
 * Forwards quote lists into the collector from a source picked once per call by the demo flag.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.data.DemoRepository
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.UserRole
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest

// Demo mode serves the demo quotes, otherwise the current user's quotes.
internal suspend fun emitQuotes(collector: FlowCollector<List<Quote>>, demo: Boolean, model: ClientViewModel) {
    collector.emitAll(
        if (demo) {
            DemoRepository.quotes
        } else {
            // While no user is set nothing flows; a user change cancels the previous user's quote
            // query, which asks for the CLIENT role only.
            model._currentUser.filterNotNull().flatMapLatest { user -> model.firebase.observeQuotes(user, listOf(UserRole.CLIENT)) }
        }
    )
}
