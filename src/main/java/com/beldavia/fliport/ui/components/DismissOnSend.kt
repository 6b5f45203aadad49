package com.beldavia.fliport.ui.components

import java.io.File

/** Goes back to the inbox only outside review mode, without a frame sender and when an inbox callback exists. */
internal fun dismissOnSend(
    isReviewFeedbackMode: Boolean,
    onSendFrame: (suspend (File, String, String, (Long, Long) -> Unit) -> Unit)?,
    onDismiss: () -> Unit,
    onDismissToInbox: (() -> Unit)?,
) {
    // Review mode or a frame sender always wins over the inbox, even when onDismissToInbox is set.
    if (isReviewFeedbackMode || onSendFrame != null || onDismissToInbox == null) {
        onDismiss()
    } else {
        onDismissToInbox()
    }
}
