/*
 * Lays out the empty-list placeholder as one centred, padded column; callers pass only the icon
 * and the words, while sizes, spacing and theme colours are fixed here.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.inkPale

/** The placeholder of an empty list: an icon, a title and, when not blank, a subtitle. */
@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String = "") {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null content description marks the icon as decorative, so screen readers skip it and
        // the title carries the meaning.
        Icon(icon, null, modifier = Modifier.size(48.dp), tint = inkPale)
        Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        // A subtitle of only spaces counts as blank, so both the default and whitespace drop the
        // second Text and the 8dp gap before it.
        if (subtitle.isNotBlank()) {
            Text(subtitle, color = inkMute, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}
