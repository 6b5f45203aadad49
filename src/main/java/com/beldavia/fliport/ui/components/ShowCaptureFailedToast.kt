/*
 * Shows a long toast for a failed image capture with the error's message; a null message prints as
 * null.
 */
package com.beldavia.fliport.ui.components

import android.content.Context
import android.widget.Toast

internal fun showCaptureFailedToast(
    context: Context,
    e: Throwable,
) {
    Toast.makeText(
        context,
        "Failed to capture image: ${e.message}",
        Toast.LENGTH_LONG,
    ).show()
}
