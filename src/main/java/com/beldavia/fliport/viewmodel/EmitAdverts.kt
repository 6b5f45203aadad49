/*
 * Pipes the advert inbox for the given user's id from model.firebase into the collector, with no
 * demo-mode branch.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.Advert
import com.beldavia.fliport.model.AppUser
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun emitAdverts(collector: FlowCollector<List<Advert>>, user: AppUser, model: ClientViewModel) {
    collector.emitAll(model.firebase.observeAdvertInbox(user.id))
}
