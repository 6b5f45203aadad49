/*
 * Sets the hint flag to false after 3000 ms; cancelling the caller before then leaves it
 * unchanged.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideOpenFirstHintAfterDelay(showOpenFirstHint: MutableState<Boolean>) {
    delay(3000)
    showOpenFirstHint.value = false
}
