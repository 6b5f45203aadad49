/*
 * Lists the studio's clients in two places: a standalone screen with a top bar, and a tab inside
 * the admin shell with a plain heading. Both use ClientsList, which collects the view model's
 * clients flow, hides archived accounts and draws one ClientRow per client. A row's two callbacks
 * pass the client's id and name up, one to open the client and one to open the chat. The caller
 * decides where each callback navigates.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.ProfileAvatar
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel

/** The clients list as its own screen: a row opens the client's portal, its chat button the chat. */
@Composable
fun AdminClientsScreen(
    viewModel: AdminViewModel,
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    onAdminChat: (String, String) -> Unit,
    onOpenClient: (String, String) -> Unit,
) {
    // The authViewModel parameter is not read here; only the clients view model and callbacks are
    // used.
    Column(Modifier.fillMaxSize().background(pageBg)) {
        FlipportTopBar("Clients", onBack)
        // Row taps go to onOpenClient and chat buttons to onAdminChat, with the client's id and
        // name.
        ClientsList(viewModel, onChat = onAdminChat, onOpen = onOpenClient)
    }
}

/** The shell's clients tab. */
@Composable
fun AdminClientsTab(
    viewModel: AdminViewModel,
    onOpenChat: (String, String) -> Unit,
    onViewAsClient: (String, String) -> Unit,
) {
    // Unlike the standalone screen, the tab has no back action and draws its own heading.
    Column(Modifier.fillMaxSize()) {
        Text("Clients", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
        ClientsList(viewModel, onChat = onOpenChat, onOpen = onViewAsClient)
    }
}

/** Clients that are not archived, each with its status and a chat button. */
@Composable
private fun ClientsList(viewModel: AdminViewModel, onChat: (String, String) -> Unit, onOpen: (String, String) -> Unit) {
    val clients by viewModel.clients.collectAsState()
    // Archived clients are dropped before both the empty check and the list, so the empty state
    // also appears when every client is archived.
    val shown = clients.filterNot { it.archived }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (shown.isEmpty()) {
            item { EmptyState(Icons.Default.People, "No clients yet", "Clients appear here once they sign up.") }
        }
        // Rows are keyed by client id, so a status change updates the same row instead of
        // rebuilding the list.
        items(shown, key = { it.id }) { c ->
            ClientRow(c, onOpen = { onOpen(c.id, c.name) }, onChat = { onChat(c.id, c.name) })
        }
    }
}

/**
 * One client as a clickable card: the whole row opens the client, while the chat icon handles its
 * own click and opens the chat instead.
 */
@Composable
private fun ClientRow(client: AppUser, onOpen: () -> Unit, onChat: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(surface).clickable(onClick = onOpen).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileAvatar(client.name, client.email, client.avatarUrl, 40)
        Column(Modifier.weight(1f)) {
            // A blank name falls back to the email, and a blank company on the second line does
            // too.
            Text(client.name.ifBlank { client.email }, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(client.company.ifBlank { client.email }, color = inkMute, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The enum name becomes the label, e.g. SUSPENDED becomes "Suspended".
        StatusChip(
            client.status.name.lowercase().replaceFirstChar { it.uppercase() },
            when (client.status) {
                UserStatus.ACTIVE -> ChipTone.SUCCESS
                UserStatus.PENDING -> ChipTone.WARNING
                UserStatus.SUSPENDED -> ChipTone.ERROR
            },
        )
        IconButton(onClick = onChat) { Icon(Icons.AutoMirrored.Filled.Chat, "Chat", tint = orange) }
    }
}
