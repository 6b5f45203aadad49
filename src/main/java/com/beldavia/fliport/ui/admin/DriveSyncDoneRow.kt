/*
 * Shows a finished Drive sync as one row: a success-tinted cloud icon, a message built from the
 * count of added files, and a close button. Tapping close calls clearDriveSyncStatus on the view
 * model, which is the only way this row changes state.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.DriveSyncStatus

@Composable
internal fun DriveSyncDoneRow(status: DriveSyncStatus, viewModel: AdminViewModel) = Row(
    modifier              = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment     = Alignment.CenterVertically
) {
    Icon(Icons.Default.CloudDone, null,
        modifier = Modifier.size(20.dp), tint = success)
    // Callers must pass the Done variant, because any other status makes this cast throw
    // ClassCastException.
    val done = status as DriveSyncStatus.Done
    // For example, added = 1 gives "1 new file added" and added = 3 gives "3 new files added",
    // while zero or a negative count falls to "no new files".
    val msg  = if (done.added > 0)
        "Drive sync complete — ${done.added} new file${if (done.added != 1) "s" else ""} added"
    else "Drive sync complete — no new files"
    Text(msg, modifier = Modifier.weight(1f),
        color = success, fontWeight = FontWeight.SemiBold)
    IconButton(onClick = { viewModel.clearDriveSyncStatus() }) {
        Icon(Icons.Default.Close, null)
    }
}
