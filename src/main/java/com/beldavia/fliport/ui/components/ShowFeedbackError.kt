package com.beldavia.fliport.ui.components

import android.content.Context
import android.widget.Toast

/**
 * Shows a toast when submitting review feedback fails.
 */
internal fun showFeedbackError(context: Context, e: Throwable) {
    // A throwable with no message shows the text "null" here.
    Toast.makeText(context, "Feedback failed: ${e.message}", Toast.LENGTH_LONG).show()
}
