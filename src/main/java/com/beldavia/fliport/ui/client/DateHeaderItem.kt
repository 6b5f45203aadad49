/*
 * Draws the header that opens a date group in a lazy list: a tinted, rounded date badge followed
 * by a divider that fills the rest of the row, all inside an enter animation. Callers pass the
 * group's position so that only the first header sits flush against the top.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer

@Composable
internal fun LazyItemScope.DateHeaderItem(groupIndex: Int, dateLabel: String) {
    // Fades in while sliding down from 20 pixels above its place; the offset is pixels, not dp, so
    // it does not scale with density. It starts hidden, so the enter animation runs once shown.
    AnimatedVisibility(
        visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
        enter = fadeIn() + slideInVertically(initialOffsetY = { -20 }),
    ) {
        // Space above separates groups: groupIndex 0 gets 0dp on top, any other index such as 3
        // gets 20dp, and every header keeps 10dp below; spacedBy puts 10dp between badge and
        // divider.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (groupIndex == 0) 0.dp else 20.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The badge has no width of its own, so it is as wide as the label plus 10dp on each
            // side.
            Box(
                modifier = Modifier
                    .background(orangeContainer, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text(
                    text = dateLabel,
                    color = orange,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                )
            }
            // Weight 1f lets the divider take whatever width is left after the badge and the 10dp
            // gap, so the badge keeps its natural size.
            HorizontalDivider(modifier = Modifier.weight(1f), color = border)
        }
    }
}
