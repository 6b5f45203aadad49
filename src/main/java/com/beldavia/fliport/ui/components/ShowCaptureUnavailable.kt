package com.beldavia.fliport.ui.components

import android.content.Context
import android.widget.Toast

/** Shown when the video gives no frame at the current position. */
internal fun showCaptureUnavailable(context: Context) {
    Toast.makeText(context, "No frame available at this position", Toast.LENGTH_SHORT).show()
}
