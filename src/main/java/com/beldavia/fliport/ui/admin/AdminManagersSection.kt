package com.beldavia.fliport.ui.admin

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.beldavia.fliport.model.Manager
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.assignManagerProjects

@Composable
internal fun AdminManagersSection(viewModel: AdminViewModel) {
    val managersList = viewModel.managers.collectAsState()
    val allProjectsForAssign = viewModel.projects.collectAsState()
    // The draft name and email live here and are passed down as states, which the form writes.
    val newManagerName = remember { mutableStateOf("") }
    val newManagerEmail = remember { mutableStateOf("") }
    // A non-null value opens the assign dialog. Dismissing it or either button writes back to
    // this state, and null closes it.
    val assigningManager = remember { mutableStateOf<Manager?>(null) }

    SectionCard {
        ManagersSectionContent(viewModel, newManagerName, newManagerEmail, managersList, assigningManager)
    }
    // Copy the state's value into a local so the null check smart-casts it. The dialog then
    // keeps working with this one manager even while the lambdas below write assigningManager.
    val assigningManagerValue = assigningManager.value
    if (assigningManagerValue != null) {
        // Selection is reset whenever a different manager is being assigned
        val selectedProjectIds = remember(assigningManagerValue.id) { mutableStateOf(assigningManagerValue.projectIds.toSet()) }
        AlertDialog(onDismissRequest = { assigningManager.value = null }, confirmButton = { AdminAssignConfirmButton(viewModel, assigningManagerValue, selectedProjectIds) { assigningManager.value = it } }, dismissButton = { AssignManagerCancelButton(assigningManager)() }, title = { Text("Assign Projects") }, text = { AdminAssignedProjectsContent(assigningManagerValue, allProjectsForAssign, selectedProjectIds).Content() }, containerColor = surface)
    }
}

/** Saves the chosen projects as the manager's, then closes the dialog. */
@Composable
private fun AdminAssignConfirmButton(
    viewModel: AdminViewModel,
    manager: Manager,
    selectedProjectIds: MutableState<Set<String>>,
    onAssigningChange: (Manager?) -> Unit,
) {
    TextButton(onClick = {
        viewModel.assignManagerProjects(manager.id, selectedProjectIds.value.toList())
        onAssigningChange(null)
    }) { Text("Save", color = orange) }
}
