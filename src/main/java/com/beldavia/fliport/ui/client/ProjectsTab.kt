/*
 * Shows the client's projects as a scrolling list of cards, fed by two ClientViewModel flows: the
 * project list and whether the user is initialized. Before initialization three skeleton cards
 * stand in, and after it an empty list shows the empty state. Each card shows the title, a status
 * badge, the description, progress and task counts, and its Open button hands the project to
 * onOpenHome.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportListSkeletonCard
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.theme.FIcons
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.viewmodel.ClientViewModel
import kotlinx.coroutines.launch

/** The client's projects with their progress; tapping one shows it on Home. */
@Composable
fun ProjectsTab(viewModel: ClientViewModel, drawerState: DrawerState, onOpenHome: (Project) -> Unit) {
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the list whenever the view model emits a new project list or a new
    // initialization flag.
    val projects by viewModel.projects.collectAsState()
    val initialized by viewModel.userInitialized.collectAsState()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // openDrawer is called inside a coroutine launched in the remembered scope, which
                // lasts as long as this tab stays in composition.
                IconButton(onClick = { scope.launch { openDrawer(drawerState) } }) { Icon(Icons.Default.Menu, contentDescription = "Menu") }
                Text("Projects", color = ink, fontSize = 26.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 8.dp))
            }
        }
        // The else binds to this if, so the empty state shows only once initialized; the project
        // rows below are added in every case, after the skeletons if any projects have already
        // arrived.
        if (!initialized) items(3) { Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { FlipportListSkeletonCard() } }
        else if (projects.isEmpty()) item { EmptyState(FIcons.Projects, "No projects yet") }
        // Project ids serve as item keys, so they must be unique in the list; Compose throws on
        // duplicate keys.
        items(projects, key = { it.id }) { p ->
            Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                SectionCard(onLongClick = null) {
                    Column(
                        Modifier.fillMaxWidth().padding(2.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(p.title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // projectStatusBadge's result is invoked at once, drawing the badge
                            // after the title, which takes the rest of the row's width through
                            // weight(1f).
                            projectStatusBadge(p.status)()
                        }
                        if (p.description.isNotBlank()) Text(p.description, color = inkDim, fontSize = 12.sp, maxLines = 2)
                        // Progress is treated as a percent and clamped before scaling to 0..1: 45
                        // gives 0.45, 150 gives 1.0 and -5 gives 0.
                        LinearProgressIndicator(progress = { p.progress.coerceIn(0, 100) / 100f }, modifier = Modifier.fillMaxWidth(), color = orange)
                        Text("${p.tasksDone} done · ${p.tasksOpen} open", color = inkDim, fontSize = 11.sp)
                        // Only this button opens the project; the card itself gets no long-click
                        // handler.
                        TextButton(onClick = { onOpenHome(p) }) { Text("Open", color = orange) }
                    }
                }
            }
        }
    }
}
