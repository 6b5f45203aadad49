/*
 * Toggles zoom on double-tap, updating the shared scale and pan offsets.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Double-tap zoom on [detectTapGestures]. */
internal suspend fun PointerInputScope.imagePreviewTapGestures(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    detectTapGestures(
        onDoubleTap = {
            // Double-tap to zoom
            if (scale.floatValue > 1.5f) {
                // Above 1.5 counts as zoomed in, so this resets to 1x and recentres, leaving no
                // pan.
                scale.floatValue = 1f
                offsetX.floatValue = 0f
                offsetY.floatValue = 0f
            } else {
                // Pan offsets are left as they are when zooming to 2.5x.
                scale.floatValue = 2.5f
            }
        },
    )
}
