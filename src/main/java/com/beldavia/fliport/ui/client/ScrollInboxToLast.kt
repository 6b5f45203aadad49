/*
 * Animates the inbox list so its final item, at index size minus one, comes into view.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollInboxToLast(listState: LazyListState, inboxItems: List<InboxItem>) {
    listState.animateScrollToItem(inboxItems.size - 1)
}
