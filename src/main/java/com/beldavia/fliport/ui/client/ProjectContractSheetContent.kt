/*
 * Renders a contract review sheet for one project by calling the instance as a composable
 * function. A header whose wording depends on carriedOver sits above the project's contract text
 * and a row of two buttons. The buttons work only through state: Cancel sets showCancelConfirm to
 * true and does nothing else, leaving the cancel decision to whoever reads that flag. Confirm
 * reports acceptance to the view model and then sets showProjectContractSheet to false. Both flags
 * come from the caller, which decides what those changes show.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.viewmodel.ClientViewModel

// Sheet content of the home tab that asks the client to review and confirm a project's contract.
internal class ProjectContractSheetContent(
    private val project: Project,
    private val carriedOver: Boolean,
    private val viewModel: ClientViewModel,
    private val showCancelConfirm: MutableState<Boolean>,
    private val showProjectContractSheet: MutableState<Boolean>,
) {
    /**
     * As an operator invoke, an instance is called like a function, for example content(), and
     * that call must come from inside a composition.
     */
    @Composable
    operator fun invoke() {
        // The contract text below has weight(1f), so it takes whatever height the header and
        // action row leave, and a long contract scrolls instead of pushing the buttons off screen.
        Column(modifier = Modifier.fillMaxSize()) {
            // ── Header ────────────────────────────
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    if (carriedOver) "Contract maintained from previous project" else "Project Contract",
                    color = ink, fontSize = 18.sp, fontWeight = FontWeight.Black,
                )
                // Only the non-carried-over wording names the project; the carried-over text is
                // the same for every project.
                Text(
                    if (carriedOver)
                        "This project reuses your existing signed contract for the same service. Please confirm it still applies."
                    else
                        "Please review the contract for \"${project.title}\" before work begins.",
                    color = inkMute, fontSize = 12.sp,
                )
            }

            HorizontalDivider(color = border)

            // ── Contract body (scrollable) ─────────
            Text(
                text = project.contractText,
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                color = ink,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )

            HorizontalDivider(color = border)

            // ── Action row ────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Cancel — shows confirmation first
                OutlinedButton(
                    onClick = { showCancelConfirm.value = true },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = error),
                ) { Text("Cancel") }

                // Confirm
                val onConfirm = remember(viewModel, project) {
                    { viewModel.respondToProjectContract(project.id, project.contractText, true); showProjectContractSheet.value = false }
                }
                // onConfirm is remembered per viewModel and project, so a new lambda is built only
                // when one of them changes. It sends the project's id, the same contractText shown
                // above and true, then hides the sheet.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
                ) { Text("✓ Confirm") }
            }
        }
    }
}
