/*
 * Forwards the given user's notifications into the collector, or a single empty list in demo mode.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppNotification
import com.beldavia.fliport.model.AppUser
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun emitNotifications(collector: FlowCollector<List<AppNotification>>, user: AppUser, model: ClientViewModel) {
    collector.emitAll(
        if (model._demoMode.value) {
            flowOf(emptyList())
        } else {
            model.firebase.observeNotifications(user.id)
        }
    )
}
