/*
 * Edits a list of stage names and a parallel list of approval flags held by the caller, writing
 * straight into the state objects passed in rather than through callbacks. Only one row can be
 * renamed at a time: editingIndex picks the row and editingText holds its draft until the check
 * button saves it. Every add and delete also rewrites defaultTaskCount as the new list size. So
 * when the last stage is deleted, the count field that appears starts from "0". Missing approval
 * entries read as ticked.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.auth.fieldColors
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange

/**
 * The service's workflow stages: tap a stage to rename it, tick whether the client must approve
 * it, delete it, or add a new one at the end. The approval list is kept the same length as the
 * stages, and the stage count follows the list. With no stages, the count of default tasks is typed
 * instead.
 */
@Composable
internal fun StageListContent(
    taskEdits: SnapshotStateList<String>,
    editingIndex: MutableState<Int?>,
    editingText: MutableState<String>,
    taskApprovalEdits: SnapshotStateList<Boolean>,
    defaultTaskCount: MutableState<String>,
    newStageText: MutableState<String>,
) {
    // One shape shared by every text field in this editor.
    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Rows are identified only by index, so any delete shifts the indices of all later rows.
        taskEdits.forEachIndexed { i, stage ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${i + 1}.", color = inkMute, fontSize = 12.sp, modifier = Modifier.padding(end = 6.dp))
                // The row under edit swaps its label, checkbox and delete button for a text field
                // and a save button.
                if (editingIndex.value == i) {
                    OutlinedTextField(
                        value = editingText.value, onValueChange = { editingText.value = it },
                        modifier = Modifier.weight(1f), singleLine = true, shape = shape, colors = fieldColors(),
                    )
                    // A blank draft keeps the old name but still closes the editor. A kept name is
                    // trimmed, e.g. "  Sketch " saves as "Sketch".
                    IconButton(onClick = {
                        if (editingText.value.isNotBlank()) taskEdits[i] = editingText.value.trim()
                        editingIndex.value = null
                    }) { Icon(Icons.Default.Check, "Save stage", tint = orange) }
                } else {
                    // Tapping a name opens it for editing and seeds the draft with the current
                    // name, replacing any other row's unsaved draft.
                    Text(
                        stage, color = ink, fontSize = 13.sp,
                        modifier = Modifier.weight(1f).clickable { editingIndex.value = i; editingText.value = stage },
                    )
                    // A missing flag reads as ticked. On change, the list is first padded with
                    // true up to index i. With three stages and one flag, unticking stage 3 leaves
                    // the list as [first, true, false].
                    Checkbox(
                        checked = taskApprovalEdits.getOrElse(i) { true },
                        onCheckedChange = { checked ->
                            while (taskApprovalEdits.size <= i) taskApprovalEdits.add(true)
                            taskApprovalEdits[i] = checked
                        },
                        colors = CheckboxDefaults.colors(checkedColor = orange),
                    )
                    // The flag at the same index is removed only if it exists, which keeps the two
                    // lists aligned. The edit is closed because indices after i shift down, and an
                    // open editingIndex would then point at a different stage.
                    IconButton(onClick = {
                        taskEdits.removeAt(i)
                        if (i < taskApprovalEdits.size) taskApprovalEdits.removeAt(i)
                        editingIndex.value = null
                        defaultTaskCount.value = taskEdits.size.toString()
                    }) { Icon(Icons.Default.Delete, "Delete stage", Modifier.size(18.dp), tint = inkMute) }
                }
            }
        }
        // The hint and the count field exclude each other: the hint shows while stages exist, the
        // count field once none are left.
        if (taskEdits.isNotEmpty()) Text("Ticked stages need the client's approval.", color = inkMute, fontSize = 11.sp)
        if (taskEdits.isEmpty()) {
            // Non-digits are stripped as they are typed, so "1a2" becomes "12"; the field can
            // still be left empty.
            OutlinedTextField(
                value = defaultTaskCount.value,
                onValueChange = { defaultTaskCount.value = it.filter { c -> c.isDigit() } },
                modifier = Modifier.fillMaxWidth(), label = { Text("Number of tasks") },
                singleLine = true, shape = shape, colors = fieldColors(),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newStageText.value, onValueChange = { newStageText.value = it },
                modifier = Modifier.weight(1f), label = { Text("New stage") },
                singleLine = true, shape = shape, colors = fieldColors(),
            )
            // The button is enabled only for non-blank text, so the trimmed name is never empty.
            // Each new stage gets a ticked flag, updates the count and clears the field.
            IconButton(
                onClick = {
                    taskEdits.add(newStageText.value.trim())
                    taskApprovalEdits.add(true)
                    defaultTaskCount.value = taskEdits.size.toString()
                    newStageText.value = ""
                },
                enabled = newStageText.value.isNotBlank(),
            ) { Icon(Icons.Default.Add, "Add stage", tint = orange) }
        }
    }
}
