/*
 * Shows a long toast for a failed external share with the error's message, printing null when it
 * has none.
 */
package com.beldavia.fliport.ui.components

import android.content.Context
import android.widget.Toast

internal fun showExternalShareFailure(
    context: Context,
    e: Throwable,
) {
    Toast.makeText(
        context,
        "Share failed: ${e.message}",
        Toast.LENGTH_LONG,
    ).show()
}
