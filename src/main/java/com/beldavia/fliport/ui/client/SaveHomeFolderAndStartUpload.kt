/*
 * Saves the folder configuration with `nextFolders` first, and only after that succeeds does it
 * touch local state and start the upload. On success the new folder joins `customFolders` and the
 * home upload starts into `folderId`. On failure a long toast reports the error, and no upload
 * begins. This order keeps the local list and the upload from getting ahead of a configuration
 * that failed to persist.
 */
package com.beldavia.fliport.ui.client

import android.app.Application
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

internal suspend fun saveHomeFolderAndStartUpload(
    nextFolders: List<CustomFolder>,
    folderConfigClientId: String,
    folderOverrides: SnapshotStateMap<String, Pair<String, Color>>,
    viewModel: ClientViewModel,
    lockedFolders: SnapshotStateList<String>,
    folderDescOverrides: SnapshotStateMap<String, String>,
    customFolders: SnapshotStateList<CustomFolder>,
    newFolder: CustomFolder,
    folderId: String,
    isAdminView: Boolean,
    adminViewModel: AdminViewModel,
    pendingHomeUpload: MutableState<PendingHomeUpload?>,
    showHomeFolderPicker: MutableState<Boolean>,
    showHomeUploadNewFolderDialog: MutableState<Boolean>
) {
    // If saving the config throws, the error is caught, not rethrown, and told in a toast. The
    // folder is not added locally and no upload starts.
    runCatching {
        saveFolderConfigWithCustomFolders(
            folderConfigClientId,
            folderOverrides,
            viewModel,
            lockedFolders,
            folderDescOverrides,
            nextFolders
        )
    }.onSuccess {
        // This is a duplicate guard by id: if a folder with `folderId` already exists, `newFolder`
        // is not added a second time. The upload below still starts in either case.
        if (customFolders.none { it.id == folderId }) {
            customFolders.add(newFolder)
        }
        startHomeUpload(
            viewModel,
            isAdminView,
            adminViewModel,
            pendingHomeUpload,
            showHomeFolderPicker,
            showHomeUploadNewFolderDialog,
            folderId
        )
    }.onFailure {
        // The toast uses the application context from the view model. It falls back to "unknown
        // error" when the exception has no message.
        Toast.makeText(viewModel.getApplication<Application>(), "Could not save the folder: ${it.message ?: "unknown error"}", Toast.LENGTH_LONG).show()
    }
}
