package com.beldavia.fliport.ui.client

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds the values shellContent235 needs.
 */
class ClientPortalShellLambda235(
    val title: String,
    val subtitle: String,
    val index: Int,
    val items: List<*>,
    val onClick: () -> Unit,
    val modifier: Modifier,
    val duration: Long,
    val count: Int,
    val label: String,
    val enabled: Boolean,
    val checked: Boolean,
    val expanded: Boolean,
    val onDismiss: () -> Unit,
    val selected: Int,
    val page: Int,
    val tab: Int
) : (Composer, Int) -> Unit {

    /**
     * Several Strings, Booleans, Ints and callbacks share types, so keep this exact order.
     */
    override fun invoke(p1: Composer, p2: Int): Unit =
        shellContent235(title, subtitle, index, items, onClick, modifier, duration, count, label, enabled, checked, expanded, onDismiss, selected, page, tab, p1, p2)
}
