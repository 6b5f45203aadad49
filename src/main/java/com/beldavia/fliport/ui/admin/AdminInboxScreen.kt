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
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.Badge
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.ProfileAvatar
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel

/** The studio's chat threads as their own screen; a thread opens its chat. */
@Composable
fun AdminInboxScreen(viewModel: AdminViewModel, onBack: () -> Unit, onChat: (String, String) -> Unit) {
    Column(Modifier.fillMaxSize().background(pageBg)) {
        FlipportTopBar("Inbox", onBack)
        ThreadList(viewModel, onChat)
    }
}

/** The shell's inbox tab. */
@Composable
fun AdminInboxTab(viewModel: AdminViewModel, onOpenChat: (String, String) -> Unit, drawerState: DrawerState) {
    Column(Modifier.fillMaxSize()) {
        AdminTabHeader("Inbox", drawerState)
        ThreadList(viewModel, onOpenChat)
    }
}

/**
 * The studio's threads, newest message first, with the count the studio has not read. A thread the
 * studio started has no client fields yet, so its client is the other participant.
 */
@Composable
private fun ThreadList(viewModel: AdminViewModel, onChat: (String, String) -> Unit) {
    val threads by remember(viewModel) { viewModel.firebase.observeThreads(FirebaseRepository.ADMIN_ID) }
        .collectAsState(initial = emptyList())
    val clients by viewModel.clients.collectAsState()
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (threads.isEmpty()) {
            item { EmptyState(Icons.Default.Inbox, "No messages yet", "Chats with your clients show here.") }
        }
        items(threads, key = { it.id }) { t ->
            val clientId = t.clientId.ifBlank { t.participantIds.firstOrNull { it != FirebaseRepository.ADMIN_ID }.orEmpty() }
            val name = t.clientName.ifBlank { clients.firstOrNull { it.id == clientId }?.name.orEmpty() }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(surface)
                    .clickable { onChat(clientId, name) }.padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProfileAvatar(name, "", "", 40)
                Column(Modifier.weight(1f)) {
                    Text(name.ifBlank { clientId }, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text(t.lastMessage, color = inkMute, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(timeAgo(t.lastMessageTime.seconds * 1000), color = inkMute, fontSize = 11.sp)
                    if (t.unreadCount > 0) Badge { Text("${t.unreadCount}") }
                }
            }
        }
    }
}
