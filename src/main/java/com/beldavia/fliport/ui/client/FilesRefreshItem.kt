/*
 * Draws the refresh footer of the files list, whose button asks the view model to sync drive
 * files.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.beldavia.fliport.viewmodel.ClientViewModel

@Composable
internal fun LazyItemScope.FilesRefreshItem(
    isFilesRefreshing: Boolean,
    viewModel: ClientViewModel,
) {
    // Remembered per view model, so the button keeps the same callback across recompositions.
    val syncFiles = remember(viewModel) { { viewModel.syncDriveFiles() } }
    RefreshFooterButton(
        isFilesRefreshing,
        syncFiles,
    )
}
