/*
 * Marks each inbox entry as either a message or a quote, so one list can hold both.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.Quote

internal sealed interface InboxItem {
    data class Msg(val message: Message) : InboxItem
    data class QuoteEntry(val quote: Quote) : InboxItem
}
