/*
 * Renders an admin section with a form for adding a manager and a list of existing managers with
 * per-row actions. The caller owns all state: both draft text fields, the observed manager list
 * and the manager chosen for project assignment are passed in, and this composable only reads or
 * writes them. Adding sends the trimmed email and name to the view model, then clears both drafts.
 * Editing a row only sets the assignment state, while deleting calls the view model with the
 * manager's id.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Manager
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.viewmodel.AdminViewModel

/**
 * Declared on ColumnScope, so it can only be called inside a Column; every parameter is hoisted
 * state or the view model, and none is created or remembered here.
 */
@Composable
internal fun ColumnScope.ManagersSectionContent(
    viewModel: AdminViewModel,
    newManagerNameState: MutableState<String>,
    newManagerEmailState: MutableState<String>,
    managersListState: State<List<Manager>>,
    assigningManagerState: MutableState<Manager?>
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            text = "Managers sign in with Google like admin, but only see projects you assign them, can add files but never delete them.",
            color = inkMute,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )

        // Passes the current draft together with a lambda that writes each edit back into the
        // caller's state, so the field shows whatever that state holds.
        FlipportTextField(
            newManagerNameState.value,
            { newManagerNameState.value = it },
            "Name"
        )

        FlipportTextField(
            newManagerEmailState.value,
            { newManagerEmailState.value = it },
            "Google email"
        )

        // Adding is only possible once the email contains an '@'.
        val canAdd = newManagerEmailState.value.contains("@")
        Button(
            onClick = {
                viewModel.addManager(newManagerEmailState.value.trim(), newManagerNameState.value.trim())
                newManagerNameState.value = ""
                newManagerEmailState.value = ""
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canAdd,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = orange,
                contentColor = Color.Black
            )
        ) {
            Text("Add manager", fontWeight = FontWeight.SemiBold)
        }

        // With an empty list the divider and rows are skipped, so only the form and its hint show.
        if (managersListState.value.isNotEmpty()) {
            HorizontalDivider(color = border)

            for (m in managersListState.value) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f lets the text column take all width not used by the two fixed 34dp
                    // buttons, which keeps the buttons at the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        // A blank name falls back to the email, so the row never shows an empty
                        // title.
                        Text(
                            text = m.name.ifBlank { m.email },
                            color = ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Builds the subtitle from the email, a middle dot and the project count,
                        // adding "s" unless the count is exactly 1: 0 gives "0 projects", 1 gives
                        // "1 project" and 3 gives "3 projects".
                        Text(
                            text = m.email + " \u00b7 " + m.projectIds.size + " project" + (if (m.projectIds.size != 1) "s" else ""),
                            color = inkMute,
                            fontSize = 11.sp
                        )
                    }

                    // Only stores this manager in the assignment state; any screen that reacts to
                    // it is driven by the caller observing that state.
                    IconButton(
                        onClick = { assigningManagerState.value = m },
                        modifier = Modifier.size(34.dp)
                    ) {
                        Icon(Icons.Default.Edit, contentDescription = "Assign projects", tint = inkMute)
                    }

                    // A tap calls removeManager with this manager's id straight away, with no
                    // confirmation step in this composable.
                    IconButton(
                        onClick = { viewModel.removeManager(m.id) },
                        modifier = Modifier.size(34.dp)
                    ) {
                        Icon(Icons.Default.Delete, contentDescription = "Remove manager", tint = inkMute)
                    }
                }
            }
        }
    }
}
