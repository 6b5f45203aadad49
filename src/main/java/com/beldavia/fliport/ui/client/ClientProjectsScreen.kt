/*
 * Shows the client's projects from ClientViewModel as a list, or one project's detail when a card
 * has been tapped. The flows for projects, workflow tasks and initialization are collected as
 * state, so each emission triggers recomposition. The local selected state picks the branch: null
 * draws the list, and non-null draws ProjectDetailScreen with that project's tasks. Back from the
 * detail clears the selection and returns to the list.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.ui.admin.ProjectDetailScreen
import com.beldavia.fliport.ui.components.*
import com.beldavia.fliport.ui.theme.*
import com.beldavia.fliport.viewmodel.ClientViewModel

/**
 * Lists the client's projects. Tap a card to open the full admin-style
 * [ProjectDetailScreen] (in-module navigation via local selected-project state).
 */
@Composable
fun ClientProjectsScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val projects by viewModel.projects.collectAsState()
    val allTasks by viewModel.workflowTasks.collectAsState()
    val initialized by viewModel.userInitialized.collectAsState()
    val loading = !initialized
    // Held with remember, so the selection lives only in this composition; it is not saved across
    // activity recreation.
    var selected by remember { mutableStateOf<Project?>(null) }

    // Copied to a local val because a delegated var cannot be smart-cast to non-null.
    val current = selected
    if (current != null) {
        // Tasks waiting on the client's review come first, then by sort order
        val tasks = allTasks
            .filter { it.projectId == current.id }
            .sortedWith(compareByDescending<ProjectTask> { it.status == TaskStatus.REVIEW && it.waitingOn == "client" }
                .thenBy { it.sortOrder })
        ProjectDetailScreen(
            current,
            tasks,
            false,
            onBack = { selected = null },
        )
        // Returning early keeps the Scaffold from being drawn under the detail screen.
        return
    }

    Scaffold(
        topBar = { FlipportTopBar("My Projects", onBack) },
        containerColor = pageBg,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (loading) {
                // Four placeholder cards show until the view model reports initialization.
                items(4) { FlipportListSkeletonCard() }
            } else if (projects.isEmpty()) {
                item { EmptyState(icon = FIcons.Projects, title = "No projects yet") }
            }
            // This sits outside the if/else, so project cards are added even while skeletons show
            // if projects is already non-empty.
            items(projects) { p ->
                val days = p.dueDate?.let { Math.floorDiv(it.toDate().time - System.currentTimeMillis(), 1000L * 60 * 60 * 24) + 1 }
                // Days are rounded down, then 1 is added. A due date 36h away gives 1 + 1 = 2 ("2d
                // left"). One passed 3h ago gives -1 + 1 = 0, so it is "Overdue".
                val (label, color) = when {
                    // A project with no due date gets no badge and no badge color.
                    days == null -> null to null
                    days <= 0L -> "Overdue" to error
                    else -> "${days}d left" to warning
                }
                // Tapping stores the project in selected, which switches this composable to the
                // detail branch on the next recomposition.
                FlipportListCard(
                    title = p.title,
                    subtitle = p.description.ifBlank { "—" },
                    badge = label,
                    badgeColor = color,
                    icon = FIcons.Projects,
                    leadingAccent = fliportBlue,
                    onClick = { selected = p },
                )
            }
        }
    }
}
