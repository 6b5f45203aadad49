/*
 * Lays out a message input row in which placeholder text sits under the field content that the
 * caller passes as `inner`. The placeholder shows only while the shared `draft` text is empty.
 * `hasAttach` picks a caption prompt or a message prompt.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.inkMute

internal class HomeInboxPanelInput(
    private val hasAttach: Boolean,
    private val draft: MutableState<String>
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `weight(1f)` gives this box the row's remaining width. The placeholder and `inner`
            // share one top-start box, so typed text draws over the placeholder's spot.
            Box(Modifier.weight(1f).padding(vertical = 11.dp), contentAlignment = Alignment.TopStart) {
                // Reading `draft.value` here recomposes the row when the draft changes, so the
                // placeholder returns whenever the draft is cleared.
                if (draft.value.isEmpty()) {
                    Text(if (hasAttach) "Add a caption\u2026" else "Message\u2026", color = inkMute, fontSize = 14.sp)
                }
                inner()
            }
        }
    }
}
