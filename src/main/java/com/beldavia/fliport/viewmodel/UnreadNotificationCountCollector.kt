/*
 * Maps each notification list to its unread count, e.g. three notifications with one read give 2.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppNotification
import kotlinx.coroutines.flow.FlowCollector

class UnreadNotificationCountCollector(private val downstream: FlowCollector<Int>) : FlowCollector<List<AppNotification>> {
    override suspend fun emit(value: List<AppNotification>) = downstream.emit(value.count { !it.read })
}
