package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.ActivityLogEntry
import com.beldavia.fliport.model.AppUser
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun clientViewModelFlatMapLatest8(collector: FlowCollector<List<ActivityLogEntry>>, value: AppUser, model: ClientViewModel) {
    val user = value
    // No demo check here; the activity log is always observed for this user's id.
    collector.emitAll(model.firebase.observeActivityLog(user.id))
}
