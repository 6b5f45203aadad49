/*
 * Renders a date heading for one group of a lazy list: an orange rounded pill holding the label
 * text, followed by a divider across the remaining width. The caller passes its LazyItemScope into
 * invoke, and the group index sets the top spacing, so the first heading sits flush with the top
 * of the list.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.animation.AnimatedVisibility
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

class DateLabelItem(private val groupIndex: Int, private val dateLabel: String) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            AnimatedVisibility(
                visible = true,
                enter = fadeIn() + slideInVertically(initialOffsetY = remember { { -20 } }),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            top = if (groupIndex == 0) 0.dp else 20.dp,
                            bottom = 10.dp,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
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
                    // Weight 1f gives the divider all the width left after the pill and the 10.dp
                    // spacing, so it reaches the right edge of the row.
                    HorizontalDivider(modifier = Modifier.weight(1f), color = border)
                }
            }
        }
    }
}
