/*
 * Draws the rotation icon with a tint and description that follow the shared landscape flag:
 * orange with "Switch to portrait" while landscape, white with "Switch to landscape" otherwise;
 * reading the value makes it recompose on change.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.beldavia.fliport.ui.theme.orange

@Composable
internal fun OrientationToggleIcon(isLandscape: MutableState<Boolean>) {
    Icon(
        imageVector = Icons.Default.ScreenRotation,
        contentDescription = if (isLandscape.value) "Switch to portrait" else "Switch to landscape",
        tint = if (isLandscape.value) orange else Color.White,
    )
}
