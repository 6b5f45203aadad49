package com.beldavia.fliport.ui.admin

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DesignServices
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportListCard
import com.beldavia.fliport.ui.components.ImagePreviewSheet
import com.beldavia.fliport.ui.components.PdfViewerSheet
import com.beldavia.fliport.ui.components.VideoPlayerSheet
import com.beldavia.fliport.ui.components.driveUrl
import com.beldavia.fliport.ui.components.openUrl
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

/** How many of the newest files the home tab lists. */
private const val RECENT_FILES = 20

/**
 * The shell's home tab: a greeting with the drawer button, shortcuts to quotes, services and
 * settings, the active projects, the newest clients to view the portal as, and the latest files.
 */
@Composable
fun AdminHomeTab(
    viewModel: AdminViewModel,
    authViewModel: AuthViewModel,
    drawerState: DrawerState,
    onNavigateToQuotes: () -> Unit,
    onNavigateToServices: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onViewAsClient: (String, String) -> Unit,
    onNavigateToProjects: () -> Unit,
    onViewProject: (Project) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val files by viewModel.files.collectAsState()
    val clients by viewModel.clients.collectAsState()
    val projects by viewModel.projects.collectAsState()
    val settings by authViewModel.adminSettings.collectAsState()

    val fileClientFilter = remember { mutableStateOf<String?>(null) }
    val downloadingFileId = remember { mutableStateOf<String?>(null) }
    val downloadProgress = remember { mutableStateOf<Float?>(null) }
    val downloadError = remember { mutableStateOf<String?>(null) }
    val docViewFile = remember { mutableStateOf<FileItem?>(null) }
    val previewFile = remember { mutableStateOf<FileItem?>(null) }
    val previewUri = remember { mutableStateOf<Uri?>(null) }
    val pdfFile = remember { mutableStateOf<FileItem?>(null) }
    val pdfLocalFile = remember { mutableStateOf<File?>(null) }
    val videoFile = remember { mutableStateOf<FileItem?>(null) }
    val videoLocalFile = remember { mutableStateOf<File?>(null) }

    val recentFiles = remember(files) { files.sortedByDescending { it.uploadedAt }.take(RECENT_FILES) }
    val clientIdToName = remember(clients) { clients.associate { it.id to it.name } }
    val activeProjects = projects.filter { it.status == ProjectStatus.ACTIVE }.take(3)
    val newestClients = clients.filterNot { it.archived }.sortedByDescending { it.createdAt }.take(3)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { scope.launch { drawerState.open() } }) {
                    Icon(Icons.Default.Menu, "Menu", tint = ink)
                }
                Column {
                    Text("Hi, ${settings.adminDisplayName.ifBlank { "Admin" }}", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(settings.studioName.ifBlank { "Studio" }, color = inkMute, fontSize = 13.sp)
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AssistChip(onClick = onNavigateToQuotes, label = { Text("Quotes") }, leadingIcon = { Icon(Icons.Default.Receipt, null) })
                AssistChip(onClick = onNavigateToServices, label = { Text("Services") }, leadingIcon = { Icon(Icons.Default.DesignServices, null) })
                AssistChip(onClick = onNavigateToSettings, label = { Text("Settings") }, leadingIcon = { Icon(Icons.Default.Settings, null) })
            }
        }
        if (activeProjects.isNotEmpty()) {
            item { HomeSectionTitle("Active projects", "See all", onNavigateToProjects) }
            items(activeProjects, key = { "p_" + it.id }) { p ->
                FlipportListCard(
                    title = p.title,
                    subtitle = p.clientName,
                    badge = "${p.progress}%",
                    badgeColor = orange,
                    icon = Icons.Default.Work,
                    leadingAccent = orange,
                    onClick = { onViewProject(p) },
                )
            }
        }
        if (newestClients.isNotEmpty()) {
            item { HomeSectionTitle("View as client") }
            items(newestClients, key = { "c_" + it.id }) { c ->
                FlipportListCard(
                    title = c.name,
                    subtitle = c.email,
                    badge = null,
                    badgeColor = null,
                    icon = Icons.Default.Person,
                    leadingAccent = orange,
                    onClick = { onViewAsClient(c.id, c.name) },
                )
            }
        }
        item { HomeSectionTitle("Latest files") }
        if (recentFiles.isEmpty()) {
            item { EmptyState(Icons.Default.Folder, "No files yet", "Files you and your clients upload show here.") }
        } else {
            item {
                AdminHomeTabContent(
                    recentFiles, clientIdToName, fileClientFilter, viewModel, scope,
                    downloadingFileId, downloadProgress, downloadError, docViewFile,
                    previewFile, previewUri, pdfFile, pdfLocalFile, videoFile, videoLocalFile,
                )
            }
        }
    }

    AdminFileViewers(docViewFile, previewFile, previewUri, pdfFile, pdfLocalFile, videoFile, videoLocalFile, downloadError)
}

@Composable
private fun HomeSectionTitle(title: String, action: String? = null, onAction: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        if (action != null) TextButton(onClick = onAction) { Text(action, color = orange) }
    }
}

/**
 * What a file grid opens: the image, PDF and video viewers, documents on Drive's own page, and the
 * last download error for three seconds. Each viewer shows while its states are set and clears
 * them on close.
 */
@Composable
internal fun AdminFileViewers(
    docViewFile: MutableState<FileItem?>,
    previewFile: MutableState<FileItem?>,
    previewUri: MutableState<Uri?>,
    pdfFile: MutableState<FileItem?>,
    pdfLocalFile: MutableState<File?>,
    videoFile: MutableState<FileItem?>,
    videoLocalFile: MutableState<File?>,
    downloadError: MutableState<String?>,
) {
    val context = LocalContext.current
    val doc = docViewFile.value
    LaunchedEffect(doc) {
        if (doc != null) {
            openUrl(context, doc.driveViewLink.ifBlank { driveUrl(doc.driveFileId) })
            docViewFile.value = null
        }
    }
    previewFile.value?.let { file ->
        ImagePreviewSheet(
            item = file,
            onClose = { previewFile.value = null; previewUri.value = null },
            uri = previewUri.value,
        )
    }
    val pdfTarget = pdfFile.value
    val pdfLocal = pdfLocalFile.value
    if (pdfTarget != null && pdfLocal != null) {
        PdfViewerSheet(item = pdfTarget, file = pdfLocal, onClose = { pdfFile.value = null; pdfLocalFile.value = null })
    }
    val video = videoFile.value
    val videoLocal = videoLocalFile.value
    if (video != null && videoLocal != null) {
        VideoPlayerSheet(file = video, localFile = videoLocal, onDismiss = { videoFile.value = null; videoLocalFile.value = null })
    }
    downloadError.value?.let { msg ->
        LaunchedEffect(msg) {
            delay(3000)
            downloadError.value = null
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Snackbar(modifier = Modifier.padding(16.dp)) { Text("Download failed: $msg", fontSize = 13.sp) }
        }
    }
}
