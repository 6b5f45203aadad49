/*
 * Shows an admin overview section: a label above two rows of two stat tiles each, for collected
 * revenue, outstanding amount, active projects and client count. The money figures pass through
 * formatK, while the counts are shown as plain integers. Only the client list is held as a State,
 * so it is the one figure that can change without building a new instance.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.Payments
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.ui.theme.orange

class AdminStatisticsItemContent(
    private val totalRevenue: Double,
    private val outstanding: Double,
    private val activeProjects: Int,
    private val clients: State<List<AppUser>>
) {

    /**
     * Declared as a LazyItemScope extension so it can only be called inside a lazy list item; the
     * body does not otherwise use that scope.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionLabel("Overview")
            // Each tile takes weight(1f), so the two tiles in a row split its width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                StatTile(Icons.Default.Payments, "Collected", formatK(totalRevenue), Color(0xFF10B981), modifier = Modifier.weight(1f))
                StatTile(Icons.Default.HourglassBottom, "Outstanding", formatK(outstanding), Color(0xFFF59E0B), modifier = Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                StatTile(Icons.Default.Folder, "Active Projects", activeProjects.toString(), orange, modifier = Modifier.weight(1f))
                // Reading clients.value during composition subscribes this content to the State,
                // so a list growing from 3 to 4 clients recomposes the tile.
                StatTile(Icons.Default.Group, "Total Clients", clients.value.size.toString(), Color(0xFF6366F1), modifier = Modifier.weight(1f))
            }
        }
    }
}
