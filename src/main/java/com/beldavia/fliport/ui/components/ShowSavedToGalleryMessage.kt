/*
 * Sets the shared message state to a fixed success text, replacing any earlier message.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.runtime.MutableState

internal fun showSavedToGalleryMessage(saveToastMsg: MutableState<String?>) {
    saveToastMsg.value = "Saved to gallery"
}
