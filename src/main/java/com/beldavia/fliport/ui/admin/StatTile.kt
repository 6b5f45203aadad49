/*
 * Building blocks for a statistics view: a section heading, a tile that shows one value with its
 * icon and label, and formatK, which shortens kwacha amounts to fit a tile. The tile applies the
 * caller's modifier first, so any size or weight set outside comes before the merged semantics,
 * background, border and padding.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.surface

/** The heading over a group of statistics, e.g. "OVERVIEW". */
@Composable
internal fun SectionLabel(text: String) {
    // Uppercased here, so callers can pass the label in any case.
    Text(text.uppercase(), color = inkMute, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

/** One figure: a tinted icon, the value, and what it counts, read together as one. */
@Composable
internal fun StatTile(icon: ImageVector, label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier.semantics(mergeDescendants = true) {}.background(surface, shape).border(1.dp, border, shape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon sits on a 32 dp rounded square of its own colour at 14% opacity.
        Box(Modifier.size(32.dp).background(color.copy(alpha = 0.14f), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            // No content description; the value and label merged into the same node carry the
            // meaning.
            Icon(icon, null, Modifier.size(18.dp), tint = color)
        }
        Text(value, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text(label, color = inkMute, fontSize = 12.sp)
    }
}

/** An amount in kwacha, shortened past a thousand: 950 → "K 950", 12 500 → "K 12.5k", 2 000 000 → "K 2.0M". */
internal fun formatK(amount: Double): String = when {
    // Thresholds are checked largest first, e.g. 1234 gives "K 1.2k". Anything below 1000,
    // negatives included, takes the else branch, so -2500 gives "K -2500".
    amount >= 1_000_000 -> "K ${"%.1f".format(amount / 1_000_000)}M"
    amount >= 1_000 -> "K ${"%.1f".format(amount / 1_000)}k"
    else -> "K ${"%.0f".format(amount)}"
}
