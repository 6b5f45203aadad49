package com.beldavia.fliport.ui.admin

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.beldavia.fliport.model.Manager
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel

@Composable
internal fun AdminManagersSection(viewModel: AdminViewModel) {
    val managersList by viewModel.managers.collectAsState()
    val allProjectsForAssign by viewModel.projects.collectAsState()
    // The draft name and email live here and are passed down with their setters, so the form stays
    // stateless.
    var newManagerName by remember { mutableStateOf("") }
    var newManagerEmail by remember { mutableStateOf("") }
    // A non-null value opens the assign dialog. Dismissing it or either button writes back through
    // the callback, and null closes it.
    var assigningManager by remember { mutableStateOf<Manager?>(null) }

    SectionCard {
        AdminSectionCardContent(viewModel, newManagerName, { newManagerName = it }, newManagerEmail, { newManagerEmail = it }, managersList, { assigningManager = it })
    }
    // Copy the delegated state into a local so the null check smart-casts it. The dialog then
    // keeps working with this one manager even while the lambdas below write assigningManager.
    val assigningManagerValue = assigningManager
    if (assigningManagerValue != null) {
        // Selection is reset whenever a different manager is being assigned
        val selectedProjectIds = remember(assigningManagerValue.id) { mutableStateOf(assigningManagerValue.projectIds.toSet()) }
        AlertDialog(onDismissRequest = { assigningManager = null }, confirmButton = { AdminAssignConfirmButton(viewModel, assigningManagerValue, selectedProjectIds) { assigningManager = it } }, dismissButton = { AdminAssignDismissButton { assigningManager = it } }, title = { Text("Assign Projects") }, text = { AdminAssignText(assigningManagerValue, allProjectsForAssign, selectedProjectIds) }, containerColor = surface)
    }
}
