/*
 * Renders the client's home dashboard as one scrolling Compose list driven by the state flows of
 * ClientViewModel. It collects the user, projects, pending approvals, approved files, quotes and
 * workflow tasks, then derives counts and two task lists from them on every recomposition. Each
 * section is emitted only when its data is present: a review banner, tasks waiting on the client,
 * tasks in review, stat cells, quick actions, approved files and recent projects. Navigation
 * leaves through onNavigate with Screen routes, and logout goes to AuthViewModel. Two local state
 * holders, the task picked for approval and the long-pressed file, drive an AlertDialog and a
 * context menu drawn after the Scaffold.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.ui.theme.statusSent
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import kotlinx.coroutines.launch

// ── Client Dashboard ─────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientDashboardScreen(viewModel: ClientViewModel, authViewModel: AuthViewModel, onNavigate: (String) -> Unit) {
    // Each collectAsState subscribes to its flow for as long as this composable is composed, so
    // any emission recomposes the screen and recomputes the derived values below.
    val user by viewModel.currentUser.collectAsState()
    val projects by viewModel.projects.collectAsState()
    val pendingApprovals by viewModel.pendingApprovals.collectAsState()
    val approvedFiles by viewModel.approvedFiles.collectAsState()
    val quotes by viewModel.quotes.collectAsState()
    // These counts are plain vals, not remembered, so they are recounted on each recomposition;
    // for example three projects with two ACTIVE gives activeProjects = 2.
    val activeProjects = projects.count { it.status == ProjectStatus.ACTIVE }
    val awaitingQuotes = quotes.count { it.status == QuoteStatus.AWAITING }
    val workflowTasks by viewModel.workflowTasks.collectAsState()
    // The two filters split REVIEW tasks on waitingOn: exactly "client" lands here and any other
    // value, including null or an unknown string, lands in tasksInReview; tasks in any other
    // status appear in neither list.
    val tasksPendingApproval = workflowTasks.filter { it.status == TaskStatus.REVIEW && it.waitingOn == "client" }
    val tasksInReview = workflowTasks.filter { it.status == TaskStatus.REVIEW && it.waitingOn != "client" }
    // Null means no dialog. The Approve Task button sets it, and confirm, cancel or dismissing the
    // dialog reset it to null.
    var approveTaskTarget by remember { mutableStateOf<ProjectTask?>(null) }
    // Set by a long press on an approved file card. While it is non-null, ClientFileContextMenu is
    // shown for that file. Choosing open clears it first and then launches clientFileAction with
    // the captured file.
    var dashFileMenu by remember { mutableStateOf<FileItem?>(null) }
    val context = LocalContext.current
    // The scope is tied to this composition, so a clientFileAction coroutine launched from the
    // context menu is cancelled if the screen leaves composition before it finishes.
    val scope = rememberCoroutineScope()

    // The Scaffold's content padding is applied to the LazyColumn so the first list item starts
    // below the top app bar instead of under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Dashboard", color = ink, fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = { authViewModel.logout() }) {
                        // Logout only calls authViewModel.logout(); this screen does no navigation
                        // of its own afterwards.
                        Icon(Icons.Default.Logout, "Log out", tint = inkDim)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = pageBg),
            )
        },
        containerColor = pageBg,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                Column {
                    Text("Welcome back,", color = inkDim, fontSize = 13.sp)
                    Text(
                        user?.name?.split(" ")?.firstOrNull() ?: "Client",
                        color = ink, fontWeight = FontWeight.ExtraBold,
                        fontSize = 28.sp, letterSpacing = (-0.5).sp,
                    )
                    Text("Your brand, your standards, protected.", color = inkMute, fontSize = 12.sp)
                }
            }

            // Pending approval action banner
            if (pendingApprovals.isNotEmpty()) {
                // The whole card is clickable and leads to the ClientReview route, the same
                // destination as the Review quick action.
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { onNavigate(Screen.ClientReview.route) },
                        colors = CardDefaults.cardColors(containerColor = statusSent.copy(alpha = 0.2f)),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Assignment, null, tint = statusSent, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(8.dp))
                            // The weight(1f) makes the text take the free width, which pins the
                            // chevron to the right edge; two pending files read "2 file(s) need
                            // your review".
                            Text("${pendingApprovals.size} file(s) need your review", color = statusSent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Icon(Icons.Default.ChevronRight, null, tint = statusSent, modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }

            // Tasks waiting on the client — these can be approved here
            if (tasksPendingApproval.isNotEmpty()) {
                item {
                    Text("Tasks pending your approval", color = orange, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                }
                // One card per task. No key is passed, so items are identified by position, and an
                // approved task disappearing shifts the cards below it.
                items(tasksPendingApproval) { task ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1409)),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, orange.copy(alpha = 0.4f)),
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.TaskAlt, null, tint = orange, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(8.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(task.title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    // Description and project title lines are left out entirely
                                    // when empty, so the card height varies with the task data.
                                    if (task.description.isNotEmpty()) {
                                        Text(task.description, color = inkDim, fontSize = 11.sp)
                                    }
                                    if (task.projectTitle.isNotEmpty()) {
                                        Text(task.projectTitle, color = inkMute, fontSize = 10.sp)
                                    }
                                }
                                Surface(color = orange.copy(alpha = 0.2f), shape = RoundedCornerShape(20.dp)) {
                                    Text("Review", color = orange, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            Button(
                                onClick = { approveTaskTarget = task },
                                modifier = Modifier.fillMaxWidth().height(38.dp),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(15.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("Approve Task", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            // Tasks in review — informational, no quick-action button
            if (tasksInReview.isNotEmpty()) {
                item {
                    Text("Tasks in review", color = statusSent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                }
                // These cards carry no button; they only show who currently holds the task.
                items(tasksInReview) { task ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = surface),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, statusSent.copy(alpha = 0.35f)),
                    ) {
                        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.RateReview, null, tint = statusSent, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(task.title, color = ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                                if (task.projectTitle.isNotEmpty()) {
                                    Text(task.projectTitle, color = inkMute, fontSize = 10.sp)
                                }
                            }
                            // Maps waitingOn to a badge label and color: "creative" gives "With
                            // Creative" in purple, "pm" gives "With PM" in the success color, and
                            // anything else gives "Under Review". "client" never reaches this
                            // branch because the filter above sends it to the approval list.
                            val (label, color) = when (task.waitingOn) {
                                "creative" -> "With Creative" to Color(0xFFB36DFF)
                                "pm" -> "With PM" to success
                                else -> "Under Review" to statusSent
                            }
                            Surface(color = color.copy(alpha = 0.14f), shape = RoundedCornerShape(20.dp)) {
                                Text(label, color = color, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                            }
                        }
                    }
                }
            }

            // Client-scoped stats
            item {
                // SpaceEvenly gives the three stat cells equal gaps around them regardless of how
                // wide each number renders.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // The number shown is activeProjects, counted from projects with ACTIVE
                    // status, and tapping opens the full projects route.
                    StatCell(activeProjects.toString(), "Active\nProjects", orange,
                        onClick = { onNavigate(Screen.ClientProjects.route) })
                    // The number shown is awaitingQuotes, counted from quotes with AWAITING
                    // status, and tapping opens the quotes route.
                    StatCell(awaitingQuotes.toString(), "Awaiting\nQuote", statusSent,
                        onClick = { onNavigate(Screen.ClientQuotes.route) })
                    StatCell("0", "Pending\nActions", success, labelColor = inkDim,
                        onClick = { onNavigate(Screen.ClientInbox.route) })
                }
            }
            item { HairlineDivider(Modifier.padding(top = 8.dp)) }

            item {
                Column {
                    SectionHeader("Quick Actions".uppercase(), .8f)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each action takes weight(1f), so the three tiles share the row width
                        // equally whatever their labels are.
                        QuickAction("Projects", Icons.Default.Business, orange, Modifier.weight(1f)) { onNavigate(Screen.ClientProjects.route) }
                        QuickAction("Quotes", Icons.Default.Description, statusSent, Modifier.weight(1f)) { onNavigate(Screen.ClientQuotes.route) }
                        // The badge uses pendingApprovals.size, the same count as the banner
                        // above, so the two always agree.
                        QuickAction("Review", Icons.Default.Assignment, success, Modifier.weight(1f), badge = pendingApprovals.size) { onNavigate(Screen.ClientReview.route) }
                    }
                }
            }

            // The header and cards are emitted only when there is at least one approved file, so
            // an empty list leaves no orphaned header.
            if (approvedFiles.isNotEmpty()) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SectionHeader("Approved Files".uppercase(), .8f)
                        Spacer(Modifier.weight(1f))
                        // "View All" is the only route to the complete approved list, because the
                        // cards below are capped.
                        Text("View All", color = orange, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable { onNavigate(Screen.ClientApproved.route) })
                    }
                }
                // Only the first five files are shown, in the order the flow supplies them; six
                // files show five and the sixth is reachable through View All.
                items(approvedFiles.take(5)) { file ->
                    Card(
                        modifier = Modifier.fillMaxWidth()
                            .longPressClick(onPress = { dashFileMenu = file }),
                        colors = CardDefaults.cardColors(containerColor = surface),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, success.copy(alpha = 0.3f)),
                    ) {
                        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            FileKindIcon(file, Modifier.size(14.dp))
                            Spacer(Modifier.width(8.dp))
                            // Names are cut to one line with an ellipsis, and the weight keeps the
                            // DELIVERED badge visible however long the name is.
                            Text(file.name, color = ink, fontSize = 12.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Surface(color = success.copy(alpha = 0.18f), shape = RoundedCornerShape(20.dp)) {
                                Row(Modifier.padding(horizontal = 6.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.CheckCircle, null, tint = success, modifier = Modifier.size(8.dp))
                                    Spacer(Modifier.width(4.dp))
                                    Text("DELIVERED", color = success, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
                                }
                            }
                        }
                    }
                }
            }

            if (projects.isNotEmpty()) {
                item { SectionHeader("Recent Projects".uppercase(), .8f) }
                // Takes the first three projects in flow order with no sorting here, so "recent"
                // depends on how the view model orders the list.
                items(projects.take(3)) { project ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = surface),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, border),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(project.title, color = ink, fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.weight(1f))
                                // projectStatusBadge returns a composable lambda, and the trailing
                                // () invokes it right away inside this Row.
                                projectStatusBadge(project.status)()
                            }
                            if (project.description.isNotEmpty()) {
                                Spacer(Modifier.height(4.dp))
                                // Descriptions are capped at two lines with an ellipsis so long
                                // text does not stretch the card.
                                Text(project.description, color = inkDim, fontSize = 11.sp,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        } // end LazyColumn
    } // end Scaffold

    // Context menu for the long-pressed approved file
    dashFileMenu?.let { f ->
        ClientFileContextMenu(
            file = f,
            drive = viewModel.drive,
            onDismiss = { dashFileMenu = null },
            onOpen = { dashFileMenu = null; scope.launch { clientFileAction(context, viewModel, f) } },
        )
    }

    // Approve task dialog
    approveTaskTarget?.let { task ->
        AlertDialog(
            onDismissRequest = { approveTaskTarget = null },
            title = { Text(task.title, color = ink, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The dialog is composed whenever approveTaskTarget is non-null. Confirm calls
                    // updateTaskStatus with DONE, the task id and its title, then clears the
                    // target. If workflowTasks then reports the task as DONE, the REVIEW filter
                    // drops its card from the approval list.
                    if (task.description.isNotEmpty()) Text(task.description, color = inkDim, fontSize = 13.sp)
                    if (task.projectTitle.isNotEmpty()) Text("Project: ${task.projectTitle}", color = inkMute, fontSize = 12.sp)
                    // Cancel and an outside dismiss both just clear the target, leaving the task
                    // in REVIEW and its card in place.
                    Text("Mark this task as done to confirm completion.", color = inkMute, fontSize = 12.sp)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.updateTaskStatus(task.id, TaskStatus.DONE, taskTitle = task.title)
                        approveTaskTarget = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                ) { Text("Approve") }
            },
            dismissButton = {
                TextButton(onClick = { approveTaskTarget = null }) { Text("Cancel", color = inkDim) }
            },
            containerColor = surface,
        )
    }

}
