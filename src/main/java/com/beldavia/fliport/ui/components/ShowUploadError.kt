package com.beldavia.fliport.ui.components

import android.content.Context
import android.widget.Toast

/**
 * Shows a toast when the upload fails.
 */
internal fun showUploadError(context: Context, e: Throwable) {
    // The toast reads "Upload failed: null" when the throwable has no message.
    Toast.makeText(context, "Upload failed: ${e.message}", Toast.LENGTH_LONG).show()
}
