package com.beldavia.fliport.ui.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.Manager
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportListCard
import com.beldavia.fliport.ui.theme.FIcons
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.viewmodel.AdminViewModel

/**
 * A manager's home after Google sign-in: their card and the projects assigned to them
 * ([Manager.projectIds]). Tapping a project hands its id, client id and client name to
 * [onProjectOpen].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManagerShell(
    manager: Manager,
    adminViewModel: AdminViewModel,
    onProjectOpen: (String, String, String) -> Unit,
    onLogout: () -> Unit,
) {
    val allProjects by adminViewModel.projects.collectAsState()
    val assigned = remember(allProjects, manager.projectIds) { allProjects.filter { it.id in manager.projectIds } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("My projects", fontWeight = FontWeight.Bold, color = ink) },
                actions = {
                    IconButton(onClick = onLogout) {
                        Icon(Icons.AutoMirrored.Outlined.Logout, "Log out", tint = ink)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = pageBg),
            )
        },
        containerColor = pageBg,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { ManagerItem(manager) }
            if (assigned.isEmpty()) {
                item { EmptyState(FIcons.Projects, "No projects yet", "Projects the studio assigns to you appear here.") }
            }
            items(
                count = assigned.size,
                key = ItemKeyLookup({ (it as Project).id }, assigned),
                contentType = ItemContentTypeLookup(NullContentType, assigned),
            ) { i ->
                val project = assigned[i]
                FlipportListCard(
                    title = project.title,
                    subtitle = project.clientName,
                    badge = project.status.name.replace('_', ' '),
                    badgeColor = null,
                    icon = FIcons.Projects,
                    leadingAccent = orange,
                    onClick = openProjectAction(project, onProjectOpen),
                )
            }
        }
    }
}
