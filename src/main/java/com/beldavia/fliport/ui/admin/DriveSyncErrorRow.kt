/*
 * Shows a failed Drive sync as one row: an error-tinted sync-problem icon, the error's own message
 * and a close button that calls clearDriveSyncStatus on the view model. It matches the Done row's
 * layout and differs only in icon, colour and where the text comes from.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.DriveSyncStatus

@Composable
internal fun DriveSyncErrorRow(status: DriveSyncStatus, viewModel: AdminViewModel) = Row(
    modifier              = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment     = Alignment.CenterVertically
) {
    Icon(Icons.Default.SyncProblem, null,
        modifier = Modifier.size(20.dp), tint = error)
    // The status must be the Error variant, or this cast throws ClassCastException. weight(1f)
    // gives the message the width left after both icons, so a long message wraps instead of
    // pushing the close button out of the row.
    Text((status as DriveSyncStatus.Error).message,
        modifier = Modifier.weight(1f),
        color = error, fontWeight = FontWeight.SemiBold)
    IconButton(onClick = { viewModel.clearDriveSyncStatus() }) {
        Icon(Icons.Default.Close, null)
    }
}
