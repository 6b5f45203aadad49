package com.beldavia.fliport.ui.admin

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.components.TaskCard
import com.beldavia.fliport.ui.theme.Orange
import com.beldavia.fliport.ui.theme.PageBg
import com.beldavia.fliport.viewmodel.AdminViewModel

private val TASK_PRESETS = listOf(
    "Script Upload",
    "Storyboard Review",
    "Character Design",
    "Background Art",
    "Animation Draft",
    "Voice Over",
    "Sound & Music",
    "Final Review"
)

/**
 * Descriptions are looked up by the exact preset title string. Renaming an entry in TASK_PRESETS
 * means renaming its key here too, or the lookup finds nothing.
 */
private val TASK_PRESET_DESCRIPTIONS = mapOf(
    "Script Upload" to "Please upload the final approved script so we can begin production.",
    "Storyboard Review" to "Review the storyboard panels and approve before we proceed to animation.",
    "Character Design" to "Approve the character design concepts including colors, proportions and style.",
    "Background Art" to "Review and approve the background illustrations for each scene.",
    "Animation Draft" to "Review the animation draft and confirm timing, movement and transitions.",
    "Voice Over" to "Approve the voice over recording before it is mixed into the final cut.",
    "Sound & Music" to "Review the sound effects and background music selection for the project.",
    "Final Review" to "Final review of the completed project before delivery. Please approve to confirm."
)

@Composable
fun ProjectDetailScreen(
    project: Project,
    tasks: List<ProjectTask>,
    isAdmin: Boolean,
    adminViewModel: AdminViewModel? = null,
    onBack: () -> Unit
) {
    // These flags live in remember, not rememberSaveable, so an open sheet or dialog closes after
    // a configuration change.
    var showAddTask by remember { mutableStateOf(false) }
    var showEditDueDate by remember { mutableStateOf(false) }

    // System back goes to the same callback as the toolbar arrow, so both exits behave the same
    // way.
    BackHandler(onBack = onBack)

    Box(modifier = Modifier.fillMaxSize().background(PageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {

            Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFF12111E)) {
                Column(modifier = Modifier.statusBarsPadding()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.Default.ArrowBack, "Back", modifier = Modifier.size(20.dp))
                        }
                        Column(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
                            Text(project.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            // The client name is shown only to admins. Clients see just the
                            // project title.
                            if (isAdmin) {
                                Text(project.clientName, color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp)
                            }
                        }
                        StatusChip(
                            project.status.name.replace("_", " "),
                            when (project.status) {
                                ProjectStatus.ACTIVE -> ChipTone.SUCCESS
                                ProjectStatus.REVIEW -> ChipTone.WARNING
                                ProjectStatus.COMPLETED -> ChipTone.NEUTRAL
                                ProjectStatus.ON_HOLD -> ChipTone.ERROR
                            }
                        )
                        // The due-date action needs both the admin role and a view model, because
                        // saving goes through adminViewModel.
                        if (isAdmin && adminViewModel != null) {
                            IconButton(onClick = { showEditDueDate = true }) {
                                Icon(Icons.Default.Schedule, "Edit due date", modifier = Modifier.size(20.dp))
                            }
                        }
                        Spacer(modifier = Modifier.width(4.dp))
                    }

                    Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.1f))) {
                        // Progress is taken as a percentage from 0 to 100 and turned into a width
                        // fraction. For example, 40 fills 0.4 of the bar and 100 fills the whole
                        // track.
                        Box(modifier = Modifier.fillMaxWidth(project.progress / 100f).fillMaxHeight().background(Orange))
                    }
                }
            }

            Box(modifier = Modifier.fillMaxSize()) {
                if (tasks.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The hint text depends on the role, because only admins get the add
                        // button.
                        EmptyState(
                            Icons.Default.Assignment,
                            "No tasks yet",
                            if (isAdmin) "Tap + to add a task for this project" else "Tasks from the studio will appear here"
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        item {
                            Text("Tasks", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                        // Higher sortOrder comes first. Tasks with the same sortOrder are listed
                        // oldest createdAt first. This builds a new sorted list and leaves the
                        // incoming tasks list unchanged.
                        val sortedTasks = tasks.sortedWith(
                            compareByDescending<ProjectTask> { it.sortOrder }.thenBy { it.createdAt }
                        )
                        items(sortedTasks) { task ->
                            TaskCard(task, showProjectName = false)
                        }
                        // Bottom padding so the final card clears the FAB
                        item { Spacer(modifier = Modifier.height(96.dp)) }
                    }
                }

                // The FAB sits in the same Box as the list and is drawn after it, so it stays on
                // top of the scrolling cards.
                if (isAdmin) {
                    FloatingActionButton(
                        onClick = { showAddTask = true },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
                        shape = RoundedCornerShape(16.dp),
                        containerColor = Orange,
                        contentColor = Color.Black
                    ) {
                        Icon(Icons.Default.Add, "Add task", modifier = Modifier.size(24.dp))
                    }
                }
            }
        }
    }

    // The sheet opens only when a view model was passed in. With isAdmin true and no view model,
    // tapping the FAB sets the flag but nothing is shown.
    if (showAddTask && adminViewModel != null) {
        AddProjectTaskSheet(
            project = project,
            viewModel = adminViewModel,
            onDismiss = { showAddTask = false }
        )
    }

    // This matches the condition on the schedule button, so the dialog always has a view model to
    // save through.
    if (showEditDueDate && adminViewModel != null) {
        EditDueDateDialog(
            project = project,
            onDismiss = { showEditDueDate = false },
            onSave = { newDue ->
                adminViewModel.updateProjectDueDate(project.id, newDue)
                showEditDueDate = false
            }
        )
    }
}
