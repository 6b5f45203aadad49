/*
 * Captures freehand strokes from drag gestures: points accumulate in currentStroke while dragging,
 * and on drag end the finished stroke is appended to strokes with its colour. Cancelling discards
 * the in-progress points.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope

/** Freehand stroke capture for annotation mode. */
internal suspend fun PointerInputScope.imagePreviewDrawGestures(
    currentStroke: MutableState<List<Offset>>,
    eraser: Color,
    eraserMode: MutableState<Boolean>,
    strokeColor: MutableState<Color>,
    strokes: MutableState<List<Pair<Color, List<Offset>>>>,
) {
    // Each move appends one position, so a drag without movement keeps only its start point and is
    // dropped at drag end.
    detectDragGestures(
        onDragStart = { offset ->
            currentStroke.value = listOf(offset)
        },
        onDragEnd = {
            if (currentStroke.value.size > 1) {
                // Eraser strokes are kept as ordinary strokes in the eraser colour; earlier
                // strokes are not removed.
                val color =
                    if (eraserMode.value) {
                        eraser
                    } else {
                        strokeColor.value
                    }
                strokes.value =
                    strokes.value +
                        (color to currentStroke.value)
            }
            currentStroke.value = emptyList()
        },
        onDragCancel = {
            currentStroke.value = emptyList()
        },
        onDrag = { change, _ ->
            change.consume()
            currentStroke.value = currentStroke.value + change.position
        },
    )
}
