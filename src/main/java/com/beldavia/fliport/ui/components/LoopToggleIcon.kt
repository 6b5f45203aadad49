/*
 * Draws the repeat icon with a tint and description that follow the shared loop flag: orange with
 * "Disable loop" while looping is on, white with "Enable loop" otherwise; reading the value makes
 * it recompose on change.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.beldavia.fliport.ui.theme.orange

@Composable
internal fun LoopToggleIcon(loopEnabled: MutableState<Boolean>) {
    Icon(
        imageVector = Icons.Default.Repeat,
        contentDescription = if (loopEnabled.value) "Disable loop" else "Enable loop",
        tint = if (loopEnabled.value) orange else Color.White,
    )
}
