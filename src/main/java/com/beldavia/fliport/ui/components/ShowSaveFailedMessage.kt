/*
 * Puts a save-failure text with the error's message into the given state instead of showing a
 * toast.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.runtime.MutableState

internal fun showSaveFailedMessage(
    e: Throwable,
    saveToastMsg: MutableState<String?>,
) {
    saveToastMsg.value = "Save failed: ${e.message}"
}
