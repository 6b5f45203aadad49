/*
 * Pipes the activity log of the given user, looked up by user.id, from model.firebase into the
 * collector.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.ActivityLogEntry
import com.beldavia.fliport.model.AppUser
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun emitActivityLog(collector: FlowCollector<List<ActivityLogEntry>>, user: AppUser, model: ClientViewModel) {
    // Suspends until the source flow ends.
    collector.emitAll(model.firebase.observeActivityLog(user.id))
}
