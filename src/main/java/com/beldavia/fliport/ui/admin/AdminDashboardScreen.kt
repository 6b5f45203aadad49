/*
 * Builds the admin home screen as one LazyColumn: a heading, a card for each fixed dashboard link,
 * and a "Latest files" block. A card hands its route string to onNavigate unchanged. The file
 * block is an AdminDashboardFilesItem built from the files sorted newest first and a client
 * id-to-name map. This composable owns the file block's state as shared MutableState holders: the
 * client filter, download progress and error, and the image and PDF preview targets. It passes the
 * same holders to AdminDashboardFilesItem and AdminFileViewers, so a download or preview started
 * in the list is what the viewers show.
 */
package com.beldavia.fliport.ui.admin

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.DesignServices
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.FlipportListCard
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.viewmodel.AdminViewModel
import java.io.File

/** The dashboard's links: a title, a line under it, an icon and the route it opens. */
private data class DashboardLink(val title: String, val subtitle: String, val icon: ImageVector, val route: String)

/**
 * Routes are passed to onNavigate as is and also serve as lazy keys, so each one must be unique
 * and must match a destination the caller can open.
 */
private val DASHBOARD_LINKS = listOf(
    DashboardLink("Clients", "Accounts, requests and chat", Icons.Default.People, "admin_clients"),
    DashboardLink("Projects", "Work in progress and tasks", Icons.Default.Work, "admin_projects"),
    DashboardLink("Files", "Everything on Drive", Icons.Default.Folder, "admin_files"),
    DashboardLink("Inbox", "Messages from clients", Icons.Default.Inbox, "admin_inbox"),
    DashboardLink("Quotes", "Quotes and invoices", Icons.Default.Receipt, "admin_quotes"),
    DashboardLink("Services", "The service catalogue", Icons.Default.DesignServices, "admin_services"),
    DashboardLink("Activity", "What happened lately", Icons.Default.History, "admin_activity"),
    DashboardLink("Advertising", "Adverts sent to clients", Icons.Default.Campaign, "admin_advertising"),
    DashboardLink("Statistics", "Payments and projects", Icons.Default.BarChart, "admin_statistics"),
    DashboardLink("Settings", "Studio, Drive and payments", Icons.Default.Settings, "admin_settings"),
)

/**
 * The admin dashboard: a link to each admin screen, which [onNavigate] opens by route, and the
 * latest files with their client filter.
 */
@Composable
fun AdminDashboardScreen(viewModel: AdminViewModel, onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files by viewModel.files.collectAsState()
    val clients by viewModel.clients.collectAsState()

    /**
     * These are kept as MutableState objects rather than delegated values, so the files item and
     * the viewers read and write the very same holders.
     */
    val fileClientFilter = remember { mutableStateOf<String?>(null) }
    val downloadingFileId = remember { mutableStateOf<String?>(null) }
    val downloadProgress = remember { mutableStateOf<Float?>(null) }
    val downloadError = remember { mutableStateOf<String?>(null) }
    val previewFile = remember { mutableStateOf<FileItem?>(null) }
    val previewUri = remember { mutableStateOf<Uri?>(null) }
    val pdfFile = remember { mutableStateOf<FileItem?>(null) }
    val pdfLocalFile = remember { mutableStateOf<File?>(null) }

    /**
     * The item is rebuilt on each recomposition with fresh sorting. associate keeps the last name
     * if two clients share an id.
     */
    val filesItem = AdminDashboardFilesItem(
        files.sortedByDescending { it.uploadedAt },
        clients.associate { it.id to it.name },
        fileClientFilter, viewModel, scope, context,
        downloadingFileId, downloadProgress, previewFile, previewUri, pdfFile, pdfLocalFile, downloadError,
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text("Dashboard", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
        // Keyed by route, so the cards keep their identity across recompositions.
        items(DASHBOARD_LINKS, key = { it.route }) { link ->
            FlipportListCard(
                title = link.title,
                subtitle = link.subtitle,
                badge = null,
                badgeColor = null,
                icon = link.icon,
                leadingAccent = orange,
                onClick = { onNavigate(link.route) },
            )
        }
        item { Text("Latest files", color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        // The files item is invoked inside the LazyItemScope, so the whole files block is a single
        // lazy item.
        item { with(filesItem) { invoke() } }
    }

    /**
     * The preview and PDF holders are the same ones given to the files item. The three freshly
     * remembered null holders stay null here, because nothing on this screen writes them.
     */
    AdminFileViewers(
        remember { mutableStateOf(null) }, previewFile, previewUri, pdfFile, pdfLocalFile,
        remember { mutableStateOf(null) }, remember { mutableStateOf(null) }, downloadError,
    )
}
