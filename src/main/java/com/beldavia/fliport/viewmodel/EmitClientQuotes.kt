/*
 * Forwards every quote list from the client's quote stream to the collector, suspending until that
 * stream completes.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Quote
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun ClientViewModel.emitClientQuotes(collector: FlowCollector<List<Quote>>, user: AppUser) = collector.emitAll(firebase.observeClientQuotes(user.id))
