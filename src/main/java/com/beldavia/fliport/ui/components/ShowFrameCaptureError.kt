package com.beldavia.fliport.ui.components

import android.content.Context
import android.widget.Toast

/**
 * Shows a toast when frame capture fails.
 */
internal fun showFrameCaptureError(context: Context, e: Throwable) {
    // LENGTH_LONG leaves time to read the appended exception message.
    Toast.makeText(context, "Failed to capture frame: ${e.message}", Toast.LENGTH_LONG).show()
}
