/*
 * Shows an admin editor for the published app update: three text field states are seeded from the
 * auth view model's update info and passed, with that info, to AdminSettingsVersionSection inside
 * a SectionCard. Whenever the collected info changes, applyUpdateInfo rewrites all three fields,
 * so unsaved local edits are replaced by the newly published values.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.beldavia.fliport.model.AppUpdateInfo
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel

@Composable
fun AdminUpdateSection(
    authViewModel: AuthViewModel,
    viewModel: AdminViewModel
) {
    val currentUpdateInfoState = authViewModel.appUpdateInfo.collectAsState()
    val currentUpdateInfo by currentUpdateInfoState

    // Passing the State objects rather than their values lets the child section both read and
    // write the fields, and remember keeps them across recompositions.
    val newVersionCodeState = remember { mutableStateOf("") }
    val newVersionNameState = remember { mutableStateOf("") }
    val newDownloadUrlState = remember { mutableStateOf("") }
    var newVersionCode by newVersionCodeState
    var newVersionName by newVersionNameState
    var newDownloadUrl by newDownloadUrlState

    // Refill the edit fields whenever the published update info changes
    LaunchedEffect(currentUpdateInfo) {
        applyUpdateInfo(currentUpdateInfo, { newVersionCode = it }, { newVersionName = it }, { newDownloadUrl = it })
    }

    SectionCard {
        AdminSettingsVersionSection(
            viewModel,
            newVersionCodeState,
            newVersionNameState,
            newDownloadUrlState,
            currentUpdateInfoState
        )
    }
}

/** Puts the published update's code, name and URL into the fields; nothing when none is published. */
internal fun applyUpdateInfo(
    info: AppUpdateInfo?,
    setCode: (String) -> Unit,
    setName: (String) -> Unit,
    setUrl: (String) -> Unit,
) {
    if (info == null) return
    // A code of zero or less shows an empty field, so 0 gives "" and 12 gives "12".
    setCode(if (info.latestVersionCode > 0) info.latestVersionCode.toString() else "")
    setName(info.latestVersionName)
    setUrl(info.downloadUrl)
}
