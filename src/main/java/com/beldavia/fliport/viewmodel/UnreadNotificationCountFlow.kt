/*
 * Turns a flow of notification lists into a flow of unread counts, one count per emitted list,
 * computed as each collector collects.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppNotification
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnreadNotificationCountFlow(private val upstream: Flow<List<AppNotification>>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(UnreadNotificationCountCollector(collector))
    }
}
