/*
 * Shares a file through the system chooser as a PNG with an optional caption.
 */
package com.beldavia.fliport.ui.components

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

/** Launches the Android share sheet for [outFile]. */
internal fun shareImageExternally(
    context: Context,
    outFile: File,
    shareDescription: MutableState<String>,
) {
    // The authority is the package name plus .provider, which must match a FileProvider declared
    // for this app.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", outFile)
    val intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            if (shareDescription.value.isNotBlank()) {
                // Blank descriptions add no text; others are sent trimmed.
                putExtra(Intent.EXTRA_TEXT, shareDescription.value.trim())
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    context.startActivity(Intent.createChooser(intent, "Share image"))
}
