/*
 * Clears the shared capturing flag by setting it to false.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.runtime.MutableState

internal fun resetCapturing(isCapturing: MutableState<Boolean>) {
    isCapturing.value = false
}
