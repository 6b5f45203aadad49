package com.beldavia.fliport.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Hides the save toast after two seconds. */
internal suspend fun clearSaveToastAfterDelay(saveToastMsg: MutableState<String?>) {
    // Cancelling the calling coroutine during this delay leaves the message shown.
    delay(2000)
    saveToastMsg.value = null
}
