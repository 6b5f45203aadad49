/*
 * Renders the brightness toggle icon, choosing glyph and tint from the shared slider-visibility
 * flag.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessHigh
import androidx.compose.material.icons.filled.BrightnessLow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.beldavia.fliport.ui.theme.orange

@Composable
internal fun ImagePreviewBrightnessIcon(showBrightnessSlider: MutableState<Boolean>) {
    // While the slider shows, the high-brightness glyph is tinted orange; otherwise the low glyph
    // is white.
    Icon(
        if (showBrightnessSlider.value)
            Icons.Default.BrightnessHigh else Icons.Default.BrightnessLow,
        "Brightness", tint = if (showBrightnessSlider.value) orange else Color.White
    )
}
