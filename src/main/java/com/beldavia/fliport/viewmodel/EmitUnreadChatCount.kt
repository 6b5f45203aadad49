/*
 * Turns the user's chat threads into one running unread total for the collector.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

// Unread inbox count: always 0 without a user or in demo mode.
internal suspend fun emitUnreadChatCount(collector: FlowCollector<Int>, user: AppUser?, model: ClientViewModel) {
    collector.emitAll(
        if (user == null || model._demoMode.value) {
            flowOf(0)
        } else {
            // Sums unreadCount across threads on each update: threads with 2 and 3 unread give 5,
            // and an empty list gives 0.
            model.firebase.observeThreads(user.id).map { threads -> threads.sumOf { it.unreadCount } }
        }
    )
}
