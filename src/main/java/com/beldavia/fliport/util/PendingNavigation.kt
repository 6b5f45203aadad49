package com.beldavia.fliport.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Pending navigation request, set by background code and consumed by the UI.
 *
 * [screen]      — screen to navigate to
 * [targetId]    — identifier of the navigation target
 * [advertTitle] — title for an advert-style popup
 * [advertBody]  — body text for the popup
 * [advertImage] — image for the popup
 * [advertId]    — identifier of the popup
 * [advertBtnLabel] — button label
 * [advertBtnAction] — action triggered by the button
 * [id]          — creation timestamp of the request
 */
object PendingNavigation {
    data class Nav(
        val screen: String,
        val targetId: String = "",
        val advertTitle: String = "",
        val advertBody: String = "",
        val advertImage: String = "",
        val advertId: String = "",
        val advertBtnLabel: String = "",
        val advertBtnAction: String = "",
        val id: Long = System.currentTimeMillis(),
    )

    private val _pending = MutableStateFlow<Nav?>(null)
    val pending: StateFlow<Nav?> = _pending.asStateFlow()

    fun set(
        screen: String,
        targetId: String = "",
        advertTitle: String = "",
        advertBody: String = "",
        advertImage: String = "",
        advertId: String = "",
        advertBtnLabel: String = "",
        advertBtnAction: String = "",
    ) {
        /**
         * Only the latest request is kept, so setting again before consume replaces the earlier
         * one. A fresh id makes a repeat with identical fields unequal, so StateFlow still emits
         * it, unless both land in the same millisecond.
         */
        _pending.value = Nav(
            screen,
            targetId,
            advertTitle,
            advertBody,
            advertImage,
            advertId,
            advertBtnLabel,
            advertBtnAction,
        )
    }

    /**
     * Clearing to null keeps a request from being handled again by a later collector.
     */
    fun consume() { _pending.value = null }
}
