/*
 * Maps each ChipTone to one theme colour and draws a one-line label in that colour on a pill of
 * the same colour at 15% opacity.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.ui.theme.warning

/** The colour family of a [StatusChip]. */
enum class ChipTone { SUCCESS, WARNING, NEUTRAL, ERROR, ACCENT }

/** A small pill with a status label, tinted by its tone. */
@Composable
fun StatusChip(label: String, tone: ChipTone) {
    // The when is an expression over the enum, so it must be exhaustive: adding a ChipTone fails
    // to compile until it gets a colour here.
    val color = when (tone) {
        ChipTone.SUCCESS -> success
        ChipTone.WARNING -> warning
        ChipTone.NEUTRAL -> inkMute
        ChipTone.ERROR -> error
        ChipTone.ACCENT -> orange
    }
    // RoundedCornerShape(50) means 50 percent corners, which rounds the short ends fully, so the
    // chip is a pill whatever the label length.
    Text(
        label,
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
