/*
 * Renders one top-bar icon button that starts a Drive sync through the view model. While the
 * observed status is Syncing, the button is disabled and shows a small white spinner in place of
 * the sync icon.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.DriveSyncStatus

@Composable
fun RowScope.AdminFilesTopBarActions(
    viewModel: AdminViewModel,
    syncStatus: State<DriveSyncStatus>
) {
    // Keying remember on viewModel keeps the same lambda across recompositions, so onClick stays
    // stable until the view model changes.
    val syncCallback = remember(viewModel) { { viewModel.syncDriveFiles() } }
    // Reading syncStatus.value here and below makes this scope recompose on each status change;
    // disabling blocks further taps mid-sync.
    IconButton(
        onClick = syncCallback,
        enabled = syncStatus.value !is DriveSyncStatus.Syncing
    ) {
        if (syncStatus.value is DriveSyncStatus.Syncing) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                Icons.Default.Sync, contentDescription = "Sync from Drive",
                tint = Color.White
            )
        }
    }
}
