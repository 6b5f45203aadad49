/*
 * Provides two admin-side Compose pieces. The first is a dialog for picking a project's due date,
 * which hands the chosen day back as a Firebase Timestamp, or null. The second is a screen that
 * collects the project's tasks from AdminViewModel and renders the shared ProjectDetailScreen in
 * admin mode. The dialog stores nothing itself; the caller decides what onSave does with the
 * value.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.google.firebase.Timestamp
import java.util.Date

/**
 * The opt-in is required because DatePicker and its state are experimental Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EditDueDateDialog(
    project: Project,
    onDismiss: () -> Unit,
    onSave: (Timestamp?) -> Unit
) {
    // Without an existing due date, preselect two weeks from now.
    val initialMillis = project.dueDate?.toDate()?.time
        ?: (System.currentTimeMillis() + 14L * 24 * 60 * 60 * 1000)

    // The remembered state reads initialMillis only on first composition, so a later change to
    // project.dueDate while the dialog is open does not reset the selection.
    val pickerState = rememberDatePickerState(initialSelectedDateMillis = initialMillis)

    // Confirming passes null when no day is selected, otherwise the selected millis wrapped in a
    // Timestamp. An outside tap or Cancel only calls onDismiss, so nothing is saved.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = surface,
        shape = RoundedCornerShape(20.dp),
        title = {
            Text("Fecha de entrega", color = orange, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        },
        text = {
            DatePicker(
                state = pickerState,
                showModeToggle = false,
                colors = DatePickerDefaults.colors(
                    selectedDayContainerColor = orange,
                    todayDateBorderColor = orange,
                )
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    val millis = pickerState.selectedDateMillis
                    onSave(millis?.let { Timestamp(Date(it)) })
                },
                colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                shape = RoundedCornerShape(12.dp),
            ) { Text("Guardar cambios") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar", color = inkMute) }
        },
    )
}

@Composable
fun AdminProjectDetailScreen(
    project: Project,
    viewModel: AdminViewModel,
    onBack: () -> Unit,
) {
    // The initial empty list means the detail screen first renders with no tasks until the flow
    // emits.
    val tasks by viewModel.observeProjectTasks(project.id).collectAsState(initial = emptyList())
    ProjectDetailScreen(
        project = project,
        tasks = tasks,
        isAdmin = true,
        adminViewModel = viewModel,
        onBack = onBack,
    )
}
