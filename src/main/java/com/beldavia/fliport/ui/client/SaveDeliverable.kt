package com.beldavia.fliport.ui.client

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.io.File

/**
 * Copies [file] to the [uri] chosen by the user in the save-file picker.
 * Reports success or failure with a toast and always clears [pendingSaveFile].
 */
internal suspend fun saveDeliverable(
    context: Context,
    uri: Uri,
    file: File,
    pendingSaveFile: MutableState<File?>
) {
    // Exceptions from opening or copying go to onFailure and are reported in a toast instead of
    // reaching the caller.
    runCatching {
        // use closes both streams even when copyTo throws.
        // A destination that gives no stream fails, rather than being reported as saved.
        (context.contentResolver.openOutputStream(uri) ?: error("Cannot write to the chosen file")).use { out ->
            file.inputStream().use { it.copyTo(out) }
        }
        Toast.makeText(context, "File saved ✓", Toast.LENGTH_SHORT).show()
    }.onFailure { e ->
        Toast.makeText(context, "Save failed: ${e.message ?: "unknown error"}", Toast.LENGTH_LONG).show()
    }
    pendingSaveFile.value = null
}
