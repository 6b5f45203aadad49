/*
 * Shows placeholder text over a text field's inner content while the shared description is empty.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** Placeholder overlay for the feedback description field. */
@Composable
internal fun ImagePreviewFeedbackPlaceholder(
    isReviewFeedbackMode: Boolean,
    shareDescription: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    if (shareDescription.value.isEmpty()) {
        // Feedback mode asks for feedback; otherwise the faint white hint reads Message.
        Text(
            if (isReviewFeedbackMode) "Type feedback..." else "Message",
            color = Color.White.copy(alpha = 0.38f),
            fontSize = 14.sp,
        )
    }
    // The field is drawn whether or not the hint shows.
    inner()
}
