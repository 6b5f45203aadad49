/*
 * Builds one tappable row of a list as a rounded surface card, with the icon tile, a text column
 * that takes the spare width and an optional pill badge. The caller chooses only the accent and
 * badge colours; every other colour comes from the theme.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.surface

/**
 * A tappable list card: a tinted icon tile, a title and subtitle, and an optional badge at the
 * end. A null badge is left out; a null badge colour draws it grey.
 */
@Composable
fun FlipportListCard(
    title: String,
    subtitle: String,
    badge: String?,
    badgeColor: Color?,
    icon: ImageVector,
    leadingAccent: Color,
    onClick: () -> Unit,
) {
    // clip comes before background and clickable, so the fill and the touch ripple follow the 16dp
    // corners; padding comes last, so the 14dp inset is still inside the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surface)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One accent colour sets both parts: at 12% alpha it is the tile's fill, and at full
        // strength it is the icon tint.
        Box(
            Modifier.size(40.dp).background(leadingAccent.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, modifier = Modifier.size(20.dp), tint = leadingAccent) }
        // weight(1f) gives the text whatever width the tile and badge leave, which keeps the badge
        // against the end edge; titles ellipsize after one line and subtitles after two.
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = inkMute, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        if (badge != null) {
            // The badge text and its pill share one colour, the pill at 15% alpha;
            // RoundedCornerShape(50) rounds the ends fully at any width.
            val c = badgeColor ?: inkMute
            Text(
                badge,
                modifier = Modifier
                    .background(c.copy(alpha = 0.15f), RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = c,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
