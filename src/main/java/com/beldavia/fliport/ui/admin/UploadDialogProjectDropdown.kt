/*
 * Renders the upload dialog's optional project picker: a read-only field anchors a menu of the
 * given projects. Picking one writes its id and title into caller-owned state and collapses the
 * menu, so the caller reads the choice from selectedProjectId.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.border

// Content of the project picker inside the upload dialog's ExposedDropdownMenuBox.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.UploadDialogProjectDropdown(
    selectedProjectTitle: MutableState<String>,
    projectExpanded: MutableState<Boolean>,
    filteredProjects: List<Project>,
    selectedProjectId: MutableState<String>
) {
    // The placeholder is for display only. With an empty title the field shows it, but
    // selectedProjectTitle stays empty.
    val displayText = selectedProjectTitle.value.ifEmpty { "Select project (optional)" }
    // readOnly with a no-op onValueChange means the text changes only through a menu pick. The
    // PrimaryNotEditable anchor positions the menu under this field.
    OutlinedTextField(
        value = displayText,
        onValueChange = {},
        readOnly = true,
        label = { Text("Project") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = projectExpanded.value) },
        modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = ink,
            unfocusedTextColor = ink,
            focusedBorderColor = orange,
            unfocusedBorderColor = border
        )
    )
    // Dismissing only collapses the menu and leaves any earlier selection unchanged.
    ExposedDropdownMenu(
        expanded = projectExpanded.value,
        onDismissRequest = { projectExpanded.value = false }
    ) {
        // Projects appear in list order. An empty list opens an empty menu. Projects with the same
        // title look alike but store distinct ids.
        filteredProjects.forEach { project ->
            DropdownMenuItem(
                text = { Text(project.title) },
                onClick = {
                    selectedProjectId.value = project.id
                    selectedProjectTitle.value = project.title
                    projectExpanded.value = false
                }
            )
        }
    }
}
