/*
 * Draws one manager as a rounded, full-width card row, with an avatar on the left and the name
 * above the email. A blank name falls back to the email for the avatar and to the fixed label
 * "Manager" for the text.
 */
package com.beldavia.fliport.ui.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.model.Manager
import com.beldavia.fliport.ui.components.ProfileAvatar
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.surface

@Composable
internal fun ManagerItem(manager: Manager) {
    // Clip comes before background so the surface colour is cut to the 16dp rounded corners, and
    // padding comes after background so the padded area stays coloured.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surface)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ProfileAvatar(manager.name.ifBlank { manager.email }, manager.email, manager.photoUrl, 48)
        Column {
            Text(
                manager.name.ifBlank { "Manager" },
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(manager.email, color = inkMute, fontSize = 12.sp)
        }
    }
}
