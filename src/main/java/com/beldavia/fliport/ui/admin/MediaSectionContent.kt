/*
 * Renders a media settings block in Compose: a switch for the in-app viewer and a row of chips
 * choosing a video auto-download size limit. Both values live in state objects passed in at
 * construction, so the caller owns them, and writes here recompose any reader. The switch updates
 * its state and also calls setInAppMediaEnabled with the held Context. The chips only write the
 * int state, and nothing here persists the threshold. Content is an extension on ColumnScope, so
 * it must be called inside a Column.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.components.setInAppMediaEnabled
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.surfaceAlt

/**
 * Keeps the Context only to pass to setInAppMediaEnabled. Both state holders are shared with the
 * caller, so a write on either side is seen by the other.
 */
internal class MediaSectionContent(
    private val context: Context,
    private val useInApp: MutableState<Boolean>,
    private val autoDownloadThresholdMb: MutableIntState,
) {
    /**
     * Puts no Column of its own around its children, so the sections stack vertically in whatever
     * Column the caller provides.
     */
    @Composable
    fun ColumnScope.Content() {
        // ─ In-app media viewer toggle ───────────────────────────────────────
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the text take all width the switch does not need, which pins the
            // switch to the right edge even when the description wraps.
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                Text(
                    "In-app viewer",
                    color      = ink,
                    fontSize   = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Open videos, images, PDFs and docs inside Fliport. " +
                    "Turn off to always use the phone's default apps.",
                    color      = inkDim,
                    fontSize   = 12.sp,
                    lineHeight = 18.sp,
                )
            }
            // The delegate reads useInApp.value during composition, so this row recomposes when
            // the state changes, and assigning inAppOn writes back to the shared state.
            var inAppOn by useInApp
            // Checked comes only from the state, so the thumb moves only because the state is
            // assigned first; the setInAppMediaEnabled call alone would leave the switch where it
            // was.
            Switch(
                checked = inAppOn,
                onCheckedChange = { v ->
                    inAppOn = v
                    setInAppMediaEnabled(context, v)
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = orange,
                    checkedTrackColor = orange.copy(alpha = 0.35f),
                ),
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = border)

        // ─ Auto-download threshold setting ──────────────────────────────────
        Column(
            Modifier
                .padding(16.dp)
        ) {
            // Options and labels are parallel lists matched by index: index 2 gives 10 and "10
            // MB", and 0 is shown as "Off". A new option needs a label at the same position, or
            // thresholdLabels[i] throws.
            val thresholdOptions = listOf(0, 5, 10, 20, 50)
            val thresholdLabels  = listOf("Off", "5 MB", "10 MB", "20 MB", "50 MB")
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f).padding(end = 12.dp)) {
                    Text(
                        "Auto-download videos",
                        color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "Videos up to the selected size are cached automatically when the client app is open. " +
                        "Larger videos stream via link.",
                        color = inkDim, fontSize = 12.sp, lineHeight = 18.sp,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Reading the state inside this Row means a chip click recomposes the row and
                // moves the highlight.
                val currentThresholdMb by autoDownloadThresholdMb
                thresholdOptions.forEachIndexed { i, mb ->
                    val selected = currentThresholdMb == mb
                    // A chip is highlighted only when the stored value equals its option exactly,
                    // so a stored value such as 15 highlights none.
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) orange else surfaceAlt)
                            .border(1.dp, if (selected) orange else border, RoundedCornerShape(8.dp))
                            .clickable {
                                // Only updates the shared int state; this composable does not save
                                // it.
                                autoDownloadThresholdMb.intValue = mb
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The selected chip uses black bold text on the orange fill, and
                        // unselected chips use ink on surfaceAlt.
                        Text(
                            thresholdLabels[i],
                            color = if (selected) Color.Black else ink,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}
