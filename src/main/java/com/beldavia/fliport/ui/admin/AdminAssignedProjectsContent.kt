/*
 * Shows a manager's label above a scrollable checklist of projects and lets the user choose which
 * project ids are in a shared selection. The caller supplies the project list as State and the
 * selected ids as MutableState. Content reads both, so it recomposes when either changes. Clicking
 * a row replaces the id set with a new set, which redraws the checkmarks.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.model.Manager
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange

// Scrollable list of projects that can be assigned to a manager.
internal class AdminAssignedProjectsContent(
    private val manager: Manager,
    private val allProjectsForAssign: State<List<Project>>,
    private val selectedProjectIds: MutableState<Set<String>>,
) {

    @Composable
    fun Content() {
        // Capping the height at 400dp makes long project lists scroll inside this column instead
        // of growing it.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier
                .heightIn(max = 400.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // A blank name, whether empty or only whitespace, falls back to the manager's email.
            Text(manager.name.ifBlank { manager.email }, color = inkDim, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            // With an empty list, only this message appears, because the loop below draws no rows.
            if (allProjectsForAssign.value.isEmpty()) {
                Text("No projects yet.", color = inkMute, fontSize = 13.sp)
            }
            // Each row computes checked from the set at composition time, and the click uses that
            // value. For example, with selection {"a"}, clicking project "a" sets {} and clicking
            // "b" sets {"a","b"}.
            allProjectsForAssign.value.forEach { p ->
                val checked = p.id in selectedProjectIds.value
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Toggle this project's membership in the selection
                            selectedProjectIds.value =
                                if (checked) selectedProjectIds.value - p.id
                                else selectedProjectIds.value + p.id
                        }
                        .padding(vertical = 6.dp),
                ) {
                    // A null onCheckedChange leaves the checkbox display-only, so the row's
                    // clickable handles taps anywhere on the row.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(checkedColor = orange),
                    )
                    // Shows the title above the client name in smaller, muted text.
                    Column {
                        Text(p.title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Text(p.clientName, color = inkMute, fontSize = 11.sp)
                    }
                }
            }
        }
    }

}
