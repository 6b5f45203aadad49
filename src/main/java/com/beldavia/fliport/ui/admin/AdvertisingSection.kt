/*
 * Renders the advertising block of the admin screen inside a lazy list item as a label above a row
 * of three stat tiles. The advert count is read from the State list during composition, so that
 * tile updates when the list changes. The sent and opened totals are plain Ints fixed when the
 * object is built.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.Advert
import com.beldavia.fliport.ui.theme.orange

/** Advertising — three stat tiles: advert count, adverts sent, and adverts opened. */
internal class AdvertisingSection(
    private val totalAdvertsSent: Int,
    private val totalAdvertsOpened: Int,
    private val adverts: State<List<Advert>>,
) {
    /**
     * Because this is an operator extension on LazyItemScope, a caller can invoke an instance
     * directly inside an item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionLabel("Advertising")
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // Modifier.weight(1f) on all three tiles splits the space equally. For example, a
                // 310dp row minus two 10dp gaps leaves about 96.7dp per tile. An empty list shows
                // "0".
                StatTile(
                    Icons.Default.Campaign,  "Adverts",
                    adverts.value.size.toString(), Color(0xFF6366F1), Modifier.weight(1f)
                )
                StatTile(
                    Icons.Default.Send,      "Sent",
                    totalAdvertsSent.toString(), orange, Modifier.weight(1f)
                )
                StatTile(
                    Icons.Default.Visibility, "Opened",
                    totalAdvertsOpened.toString(), Color(0xFF10B981), Modifier.weight(1f)
                )
            }
        }
    }
}
