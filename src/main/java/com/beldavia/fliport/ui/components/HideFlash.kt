package com.beldavia.fliport.ui.components

import androidx.compose.runtime.MutableState

/** Ends the capture flash that storeCapturedFrame started. */
internal fun hideFlash(showFlash: MutableState<Boolean>) {
    showFlash.value = false
}
