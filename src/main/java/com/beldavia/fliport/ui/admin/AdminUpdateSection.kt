package com.beldavia.fliport.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel

@Composable
fun AdminUpdateSection(
    authViewModel: AuthViewModel,
    viewModel: AdminViewModel
) {
    val currentUpdateInfo by authViewModel.appUpdateInfo.collectAsState()

    // The fields start empty and survive recomposition. The effect below fills them once update
    // info is collected, so they never stay blank after it arrives.
    var newVersionCode by remember { mutableStateOf("") }
    var newVersionName by remember { mutableStateOf("") }
    var newDownloadUrl by remember { mutableStateOf("") }

    // Refill the edit fields whenever the published update info changes
    LaunchedEffect(currentUpdateInfo) {
        // Each newly published update info overwrites whatever the admin has typed but not yet
        // saved.
        applyUpdateInfo(currentUpdateInfo, { newVersionCode = it }, { newVersionName = it }, { newDownloadUrl = it })
    }

    SectionCard {
        updateSectionContent(
            viewModel,
            newVersionCode, { newVersionCode = it },
            newVersionName, { newVersionName = it },
            newDownloadUrl, { newDownloadUrl = it },
            currentUpdateInfo
        )
    }
}
