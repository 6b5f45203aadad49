package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.Advert

/**
 * Queues an advert push to a client the advert is assigned to and
 * records the trigger event. Failures are reported through the operation error.
 */
suspend fun AdminViewModel.triggerAdvert(advert: Advert, clientId: String) {
    runCatching {
        // `return` here exits triggerAdvert itself, so an unassigned client gets no push, no
        // trigger record and no error.
        val assignment = advert.assignments.firstOrNull { it.clientId == clientId } ?: return
        val message = advert.body.ifBlank { advert.subtitle }
        firebase.queueAdvertPush(
            clientId     = clientId,
            title        = advert.title,
            message      = message,
            imageUrl     = advert.imageUrl,
            redirectLink = advert.buttons.firstOrNull()?.action ?: "",
            ctaText      = advert.buttons.firstOrNull()?.label  ?: "",
            advertId     = advert.id
        )
        // Runs only after queueing succeeded, so a failed push leaves no trigger record.
        firebase.recordAdvertTrigger(advert.id, clientId)
    }.onFailure { _opError.value = it.message }
}
