/*
 * Shows an admin card that lists the device installs held in the view model's deviceInstalls
 * state. Calling the class collects that state, so a new list redraws the card. The card shows a
 * count line, a note when the list is empty, and then one block per device with its model and
 * version, its role line and how long ago it was last seen.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.model.DeviceInstall
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.viewmodel.AdminViewModel

class DeviceSectionContent(private val viewModel: AdminViewModel) {

    @Composable
    operator fun invoke() {
        // The `by` delegate reads the collected state, so each new list from the view model
        // recomposes the card.
        val devices by viewModel.deviceInstalls.collectAsState()

        SectionCard {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The plural "s" is left off only when the size is exactly 1, so both 0 and 2 show
                // "devices".
                Text(
                    "${devices.size} device${if (devices.size != 1) "s" else ""} have opened the app, including client phones.",
                    color = inkMute,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
                if (devices.isEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text("No devices reported yet.", color = inkMute, fontSize = 13.sp)
                }
                // Each device starts with a divider, so the first entry is also set apart from the
                // count line.
                devices.forEach { device ->
                    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = border)
                    Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // ifBlank also catches a model made only of whitespace.
                        Text(device.model.ifBlank { "Unknown device" }, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("v${device.versionName.ifBlank { "?" }} (${device.versionCode})", color = inkMute, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(2.dp))
                    // The role must match exactly. Admin adds the email only when it isn't blank,
                    // while Manager always adds it. Any other role shows "Not signed in".
                    Text(
                        when (device.lastUserRole) {
                            "ADMIN" -> "Admin" + if (device.lastUserEmail.isNotBlank()) " · ${device.lastUserEmail}" else ""
                            "MANAGER" -> "Manager · ${device.lastUserEmail}"
                            "CLIENT" -> "Client device"
                            else -> "Not signed in"
                        },
                        color = inkMute, fontSize = 11.sp
                    )
                    // Only whole seconds are used, turned into milliseconds for timeAgo, so 90
                    // seconds becomes 90000.
                    Text(timeAgo(device.lastSeenAt.seconds * 1000), color = inkMute, fontSize = 11.sp)
                }
            }
        }
    }
}
