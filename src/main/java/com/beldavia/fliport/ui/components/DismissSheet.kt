package com.beldavia.fliport.ui.components

import java.io.File

/**
 * Dismisses the video viewer sheet, choosing which dismiss callback to invoke based on context.
 */
internal fun dismissSheet(
    reviewFeedbackHandler: (suspend (File, String, String, (Long,Long)->Unit)->Unit)?,
    onDismiss: () -> Unit,
    onDismissToInbox: (() -> Unit)?,
) {
    // In review mode the plain dismiss wins, even when an inbox callback exists.
    if (reviewFeedbackHandler != null) { onDismiss(); return }
    if (onDismissToInbox != null) { onDismissToInbox(); return }
    onDismiss()
}
