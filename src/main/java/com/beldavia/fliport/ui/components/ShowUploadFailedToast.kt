/*
 * Shows a long toast with the upload error's message; a null message prints as null.
 */
package com.beldavia.fliport.ui.components

import android.content.Context
import android.widget.Toast

internal fun showUploadFailedToast(
    context: Context,
    e: Throwable,
) {
    Toast.makeText(context, "Upload failed: ${e.message}", Toast.LENGTH_LONG).show()
}
