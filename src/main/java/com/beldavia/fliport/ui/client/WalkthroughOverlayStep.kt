/*
 * Renders one step of a walkthrough overlay: a header row with progress dots and a Skip button,
 * then the title, the message and a full-width advance button. The Content extension reads every
 * value and callback from a WalkthroughOverlayStep, and it holds no state of its own, so each
 * recomposition redraws from those fields. step is a zero-based index measured against totalSteps.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkPale
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer

@Composable
internal fun WalkthroughOverlayStep.Content() {
            Column(Modifier.padding(horizontal = 24.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Step dots
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                        // Draws one dot per step. If totalSteps is zero or less, no dots appear,
                        // and a step outside 0 until totalSteps highlights none.
                        for (i in 0 until totalSteps) {
                            val isCurrent = i == step
                            Box(Modifier
                                .size(if (isCurrent) 22.dp else 7.dp, 7.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(if (isCurrent) orange else orangeContainer)
                            )
                        }
                    }
                    // Skip only forwards to onSkip, so hiding the overlay is left to the caller.
                    TextButton(onClick = onSkip, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                        Text("Skip", color = inkPale.copy(alpha = 0.35f), fontSize = 12.sp)
                    }
                }
                Text(title, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Text(message, color = inkDim, fontSize = 14.sp, lineHeight = 21.sp)
                Spacer(Modifier.height(2.dp))
                // The last index switches the label: with totalSteps 4, step 3 shows "Let's go!".
                // Both labels call onNext, so the caller decides what finishing does.
                OrangeButton(if (step == totalSteps - 1) "Let's go! 🚀" else "Next  →", onNext, Modifier.fillMaxWidth())
            }
}

/**
 * Plain holder of display text, position and callbacks consumed by Content.
 */
internal class WalkthroughOverlayStep(
val title: String,
val message: String,
val step: Int,
val totalSteps: Int,
val onNext: () -> Unit,
val onSkip: () -> Unit,
)
