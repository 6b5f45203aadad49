package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.Advert
import com.beldavia.fliport.model.AppUser
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun clientViewModelFlatMapLatest5(collector: FlowCollector<List<Advert>>, value: AppUser, model: ClientViewModel) {
    val user = value
    // No demo check here; this user's advert inbox is always observed.
    collector.emitAll(model.firebase.observeAdvertInbox(user.id))
}
