/*
 * Provides grey placeholders for loading lists. One is a plain row with a round 40dp icon. The
 * other is a card on the surface colour with a rounded-square icon. Both are followed by the same
 * pair of bars from SkeletonLines, so the two placeholders differ only in their container and icon
 * shape.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.ui.theme.panel
import com.beldavia.fliport.ui.theme.surface

/** A grey placeholder for a list row while its data loads: a round icon and two text bars. */
@Composable
fun ListRowSkeleton() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 40dp circle matches the leading icon size of the row it stands in for.
        Box(Modifier.size(40.dp).background(panel, CircleShape))
        SkeletonLines()
    }
}

/** A grey placeholder for a [FlipportListCard] while its data loads. */
@Composable
fun FlipportListSkeletonCard() {
    // The padding comes after the rounded background, so the 14dp inset lies inside the card
    // colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(surface, RoundedCornerShape(16.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).background(panel, RoundedCornerShape(12.dp)))
        SkeletonLines()
    }
}

/**
 * Draws two bars, a taller one at 60% width over a thinner one at 40%. The fractions are of the
 * width the Row leaves after the icon and spacing.
 */
@Composable
private fun SkeletonLines() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.fillMaxWidth(0.6f).height(12.dp).background(panel, RoundedCornerShape(6.dp)))
        Box(Modifier.fillMaxWidth(0.4f).height(10.dp).background(panel, RoundedCornerShape(5.dp)))
    }
}
