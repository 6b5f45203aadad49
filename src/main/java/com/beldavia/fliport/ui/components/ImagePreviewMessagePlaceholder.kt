/*
 * Draws a fixed grey hint over the share field's inner content until the description has any
 * character.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** Placeholder overlay for the share description field. */
@Composable
internal fun ImagePreviewMessagePlaceholder(
    shareDescription: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    if (shareDescription.value.isEmpty()) {
        Text("Message...", color = Color(0xFF9A948E), fontSize = 15.sp)
    }
    // The field content is drawn in every case, after the hint.
    inner()
}
