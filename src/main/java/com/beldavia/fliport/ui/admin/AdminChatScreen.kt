/*
 * Shows the studio's chat with one client, using the thread id built from the client id and
 * ADMIN_ID. Messages come from a remembered repository flow, with deleted ones hidden, and the
 * list scrolls to the newest whenever the count changes. Typed text goes through
 * sendStudioMessage. A pasted Drive link goes through sendStudioDriveLink, which turns the link
 * into a file id, fetches its metadata and sends an attachment message. Both send paths build the
 * same thread id as the screen observes, so sent messages appear in this list.
 * ActiveInbox.threadId holds this thread only while the screen is composed.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddLink
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.driveUrl
import com.beldavia.fliport.ui.components.openUrl
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.util.ActiveInbox
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.google.firebase.Timestamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The studio's chat with one client. While it is open the thread is marked as the open one, so
 * its message notifications stay quiet. A Drive link is sent as the file it points at.
 */
@Composable
fun AdminChatScreen(viewModel: AdminViewModel, clientId: String, clientName: String, onBack: () -> Unit) {
    val firebase = viewModel.firebase
    // sendStudioMessage derives the thread id with the same call and arguments, so what this
    // screen sends lands in the thread it observes.
    val threadId = remember(clientId) { firebase.threadId(clientId, FirebaseRepository.ADMIN_ID) }
    // Remembering the flow per threadId keeps one subscription across recompositions; without it
    // each recomposition would start a fresh flow and collection. Until the first emission the
    // list is empty, so the "No messages yet" line shows.
    val messages by remember(threadId) { firebase.observeMessages(threadId) }.collectAsState(initial = emptyList())
    // Deleted messages stay in the stream but are hidden here; the list, its empty check and the
    // auto-scroll all use this filtered list.
    val shown = messages.filterNot { it.deleted }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var draft by remember { mutableStateOf("") }
    var showLinkDialog by remember { mutableStateOf(false) }
    var linkText by remember { mutableStateOf("") }
    var linkError by remember { mutableStateOf<String?>(null) }

    // Keyed on threadId, so a new client's thread replaces the old value. Leaving sets it to null
    // rather than to any earlier value.
    DisposableEffect(threadId) {
        ActiveInbox.threadId = threadId
        onDispose { ActiveInbox.threadId = null }
    }
    // Keyed on the count, so a new message scrolls to the bottom but an edit to an existing one
    // does not. The isNotEmpty guard avoids scrolling to index -1.
    LaunchedEffect(shown.size) { if (shown.isNotEmpty()) listState.animateScrollToItem(shown.size - 1) }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        FlipportTopBar(clientName.ifBlank { "Chat" }, onBack)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (shown.isEmpty()) {
                item { Text("No messages yet. Say hello to ${clientName.ifBlank { "your client" }}!", color = inkMute, fontSize = 14.sp) }
            }
            // A message counts as the studio's when its senderId is ADMIN_ID. Tapping an
            // attachment opens the Drive URL built from that message's fileId.
            items(shown, key = { it.id }) { m ->
                ChatBubble(m, mine = m.senderId == FirebaseRepository.ADMIN_ID, onOpenFile = { openUrl(context, driveUrl(m.fileId)) })
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Any error from an earlier attempt is cleared before the dialog reopens.
            IconButton(onClick = { linkError = null; showLinkDialog = true }) { Icon(Icons.Default.AddLink, "Send a Drive link", tint = inkMute) }
            OutlinedTextField(
                value = draft, onValueChange = { draft = it },
                placeholder = { Text("Message…") },
                modifier = Modifier.weight(1f).testTag("chat_input"),
                maxLines = 4,
            )
            // The draft is trimmed, so a message made only of whitespace is never sent.
            IconButton(
                onClick = {
                    val text = draft.trim()
                    if (text.isNotEmpty()) {
                        // The field is cleared before the send starts, so the text is not restored
                        // if the send fails.
                        draft = ""
                        // runCatching keeps a failing send from throwing out of the composition's
                        // coroutine scope.
                        scope.launch { runCatching { sendStudioMessage(firebase, clientId, text) } }
                    }
                },
                modifier = Modifier.testTag("chat_send"),
            ) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = orange) }
        }
    }

    // The dialog stays open until a send succeeds or the user dismisses it, so a bad link can be
    // corrected in place.
    if (showLinkDialog) {
        AlertDialog(
            onDismissRequest = { showLinkDialog = false },
            title = { Text("Send a Drive link") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Editing the link clears the shown error right away.
                    FlipportTextField(linkText, { linkText = it; linkError = null }, "Drive link")
                    linkError?.let { Text(it, color = error, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val link = linkText
                    scope.launch {
                        // The link text is captured before launching. A failure shows the
                        // exception's message, such as "Invalid Drive link" from
                        // sendStudioDriveLink or a Drive error rethrown by getOrThrow; a null
                        // message falls back to the fixed text.
                        runCatching { sendStudioDriveLink(viewModel, clientId, link) }
                            .onSuccess { showLinkDialog = false; linkText = "" }
                            .onFailure { linkError = it.message ?: "Could not send the link" }
                    }
                }) { Text("Send", color = orange) }
            },
            dismissButton = { TextButton(onClick = { showLinkDialog = false }) { Text("Cancel", color = inkMute) } },
            containerColor = surface,
        )
    }
}

/** One message: the studio's on the right in orange, the client's on the left; a file opens on tap. */
@Composable
internal fun ChatBubble(message: Message, mine: Boolean, onOpenFile: () -> Unit) {
    // The studio's bubbles align to the end and the client's to the start; each bubble is capped
    // at 300dp wide.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(if (mine) orange else surface, RoundedCornerShape(18.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // The sender's name appears only on the client's messages.
            if (!mine) Text(message.senderName, color = inkMute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // A non-blank fileId turns the bubble into a tappable attachment line, and the message
            // text is not shown.
            if (message.fileId.isNotBlank()) {
                Text(
                    "📎 " + message.fileName.ifBlank { "Attachment" },
                    color = if (mine) Color.Black else orange, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(onClick = onOpenFile),
                )
            } else {
                Text(message.text, color = if (mine) Color.Black else ink, fontSize = 14.sp)
            }
            // Firestore Timestamp seconds are converted to milliseconds, dropping the nanoseconds
            // part.
            Text(timeAgo(message.timestamp.seconds * 1000), color = if (mine) Color.Black.copy(alpha = 0.6f) else inkMute, fontSize = 10.sp)
        }
    }
}

/** Posts [text] to the client's thread as the studio's message. */
internal suspend fun sendStudioMessage(
    firebase: FirebaseRepository,
    clientId: String,
    text: String,
    fileId: String = "",
    fileName: String = "",
    thumbnailUrl: String = "",
) = firebase.sendMessage(
    Message(
        threadId = firebase.threadId(clientId, FirebaseRepository.ADMIN_ID),
        senderId = FirebaseRepository.ADMIN_ID,
        senderName = "Studio",
        text = text,
        fileId = fileId,
        fileName = fileName,
        thumbnailUrl = thumbnailUrl,
        timestamp = Timestamp.now(),
    )
)

/** Looks the Drive file of [link] up and posts it to the client's thread; a bad link throws. */
internal suspend fun sendStudioDriveLink(viewModel: AdminViewModel, clientId: String, link: String) {
    val fileId = Regex("""drive\.google\.com/(?:file/d/|open\?id=)([a-zA-Z0-9_-]+)""").find(link)?.groupValues?.get(1)
        ?: throw IllegalArgumentException("Invalid Drive link")
    // The metadata lookup runs on the IO dispatcher, and getOrThrow turns a failed Result into an
    // exception, so nothing is posted for a file Drive cannot describe.
    val meta = withContext(Dispatchers.IO) { viewModel.drive.getFileMetadata(fileId).getOrThrow() }
    // The message carries the fileId and name, so ChatBubble draws it as an attachment. The
    // thumbnail URL is built from the same id.
    sendStudioMessage(
        viewModel.firebase, clientId, "\uD83D\uDCCE ${meta.name}", fileId, meta.name,
        "https://drive.google.com/thumbnail?id=$fileId&sz=w400",
    )
}
