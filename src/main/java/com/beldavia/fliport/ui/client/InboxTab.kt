/*
 * Shows the chat between the client and the studio, merging messages that aren't deleted with the
 * studio's quotes and invoices into one list sorted by time, and sends new drafts through
 * sendClientMessage. Tapping an attachment creates an InboxAttachmentAction, which writes shared
 * state holders for a preview request, a download in progress or a finished video. Effects in
 * InboxTab read those holders, hand their values to the viewer states and clear them again. While
 * the tab is composed, ActiveInbox.threadId holds this thread, and it is reset on dispose.
 * VoiceNoteRow keeps a MediaPlayer for each voice note and steps between loading, playing and
 * paused.
 */
package com.beldavia.fliport.ui.client

import android.media.MediaPlayer
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.mutableFloatStateOf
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
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.ui.components.isVideoFile
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.util.ActiveInbox
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import com.google.firebase.Timestamp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The client's chat with the studio, with the quotes and invoices the studio sent placed in
 * time among the messages. In the studio's view the messages go out as the studio's.
 */
@Composable
fun InboxTab(
    viewModel: ClientViewModel,
    isAdminView: Boolean,
    adminViewModel: AdminViewModel,
    viewAsClientId: String,
    viewAsProjectId: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages by viewModel.messages.collectAsState()
    val quotes by viewModel.quotes.collectAsState()
    val user by viewModel.currentUser.collectAsState()
    val viewers = rememberClientViewerStates()
    val listState = rememberLazyListState()
    // The unsent message text; it is cleared on send.
    var draft by remember { mutableStateOf("") }
    // These holders are shared handoffs: InboxAttachmentAction and the file menu write them, and
    // the effects below read them and clear them again.
    val inboxPreviewFile = remember { mutableStateOf<FileItem?>(null) }
    val inboxDownloadingId = remember { mutableStateOf<String?>(null) }
    val inboxVideoFile = remember { mutableStateOf<File?>(null) }
    val inboxVideoFileItem = remember { mutableStateOf<FileItem?>(null) }
    val inboxFileMenu = remember { mutableStateOf<FileItem?>(null) }

    // In the studio's view-as mode the viewed client's id is used; otherwise the signed-in user's
    // id, or "" before a user is loaded.
    val clientId = viewAsClientId.ifBlank { user?.id.orEmpty() }
    // myId decides which side a bubble sits on, so in the studio's view the studio's own messages
    // appear as "mine".
    val myId = if (isAdminView) FirebaseRepository.ADMIN_ID else clientId
    // Deleted messages are dropped before merging, and items are ordered by milliseconds: messages
    // by timestamp, quotes by createdAt. sortedBy is stable, so at equal times a message stays
    // ahead of a quote.
    val inboxItems: List<InboxItem> =
        (messages.filter { !it.deleted }.map { InboxItem.Msg(it) } + quotes.map { InboxItem.QuoteEntry(it) })
            .sortedBy { if (it is InboxItem.Msg) it.message.timestamp.toDate().time else (it as InboxItem.QuoteEntry).quote.createdAt.toDate().time }

    // While this thread is open its message notifications stay quiet.
    DisposableEffect(clientId) {
        // A blank client id stores null rather than a thread id built from an empty id. The effect
        // re-runs whenever clientId changes.
        ActiveInbox.threadId = if (clientId.isNotBlank()) viewModel.firebase.threadId(clientId, FirebaseRepository.ADMIN_ID) else null
        onDispose { ActiveInbox.threadId = null }
    }
    // Keyed on the item count, so the list scrolls when a message or quote is added, but not on
    // changes that leave the count the same.
    LaunchedEffect(inboxItems.size) { if (inboxItems.isNotEmpty()) scrollInboxToLast(listState, inboxItems) }

    // Documents and PDFs open in the viewers; the in-app video player takes downloaded videos.
    inboxPreviewFile.value?.let { f ->
        LaunchedEffect(f.id) {
            // The request is cleared straight away, so a later tap on the same file sets the
            // holder again and starts a new effect.
            inboxPreviewFile.value = null
            downloadAndOpen(viewModel, f, viewers.docViewFile, viewers.downloadingFileId, viewers.downloadProgress, context, viewers.previewFile, viewers.previewUri, viewers.pdfFile, viewers.pdfLocalFile, viewers.videoFile, viewers.videoLocalFile, viewers.downloadError)
        }
    }
    val videoItem = inboxVideoFileItem.value
    val videoLocal = inboxVideoFile.value
    // Both the file and its item must be present. The effect moves them into the viewer states and
    // clears them, so the player is opened once for each finished download.
    if (videoItem != null && videoLocal != null) {
        LaunchedEffect(videoItem.id) {
            viewers.videoFile.value = videoItem
            viewers.videoLocalFile.value = videoLocal
            inboxVideoFileItem.value = null
            inboxVideoFile.value = null
        }
    }

    Column(Modifier.fillMaxSize()) {
        Text(
            "Inbox", color = ink, fontSize = 26.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        )
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (inboxItems.isEmpty()) {
                // The empty-state hint is a list item, so it scrolls with the list instead of
                // replacing it.
                item { Text("No messages yet. Say hello to the studio!", color = inkMute, fontSize = 14.sp, modifier = Modifier.padding(top = 32.dp)) }
            }
            items(inboxItems) { entry ->
                when (entry) {
                    is InboxItem.Msg -> MessageBubble(
                        entry.message, entry.message.senderId == myId, inboxDownloadingId.value == entry.message.fileId,
                        onAttachment = { attachmentItem, ext ->
                            InboxAttachmentAction(
                                entry.message, ext, attachmentItem, isVideoFile(ext), scope, context, inboxPreviewFile,
                                inboxDownloadingId, context, viewModel, inboxVideoFile, inboxVideoFileItem,
                            )()
                        },
                        onAttachmentMenu = { attachmentItem -> ShowInboxFileMenu(attachmentItem, inboxFileMenu)() },
                    )
                    is InboxItem.QuoteEntry -> {
                        val q = entry.quote
                        Column(
                            Modifier.fillMaxWidth().background(orangeContainer, RoundedCornerShape(16.dp)).padding(14.dp),
                        ) {
                            // Any type other than "invoice" is labelled a quotation.
                            Text(if (q.type == "invoice") "Invoice" else "Quotation", color = orange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Text(q.title, color = ink, fontWeight = FontWeight.SemiBold)
                            // The amount is grouped with two decimals and the status name is
                            // lower-cased; in an English locale, 1500.0 while AWAITING reads
                            // "K1,500.00 · awaiting".
                            Text("K${"%,.2f".format(q.amount)} · ${q.status.name.lowercase()}", color = inkDim, fontSize = 12.sp)
                            // Pay is offered only in the client's own view, and only while the
                            // quote is AWAITING or ACCEPTED.
                            if (!isAdminView && (q.status == QuoteStatus.AWAITING || q.status == QuoteStatus.ACCEPTED)) {
                                Button(
                                    onClick = InitiatePaymentAction(viewModel, q),
                                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                                    modifier = Modifier.padding(top = 6.dp),
                                ) { Text("Pay") }
                            }
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = draft, onValueChange = { draft = it },
                placeholder = { Text("Message…") },
                modifier = Modifier.weight(1f).testTag("inbox_input"),
                maxLines = 4,
            )
            IconButton(
                onClick = {
                    val text = draft.trim()
                    if (text.isNotEmpty()) {
                        // The field is emptied before the send coroutine starts, and nothing here
                        // puts the text back afterwards.
                        draft = ""
                        // The message is tagged with viewAsProjectId, which may be blank.
                        scope.launch { sendClientMessage(viewModel, isAdminView, text, viewAsProjectId) }
                    }
                },
                modifier = Modifier.testTag("inbox_send"),
            ) { Icon(Icons.Default.Send, contentDescription = "Send", tint = orange) }
        }
    }

    // The viewers are emitted after the chat column and are driven by the viewer states filled in
    // above.
    ClientFileViewers(viewers, viewModel)

    // A long press stores the file here; the menu's Open goes back through the preview holder, so
    // it takes the same path as a tap on a document.
    inboxFileMenu.value?.let { f ->
        ClientFileContextMenu(
            file = f,
            drive = viewModel.drive,
            onDismiss = { inboxFileMenu.value = null },
            onOpen = { PreviewInboxFile(f, inboxPreviewFile)() },
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    msg: Message,
    mine: Boolean,
    downloading: Boolean,
    onAttachment: (FileItem, String) -> Unit,
    onAttachmentMenu: (FileItem) -> Unit,
) {
    // The extension is taken after the last dot and lower-cased, e.g. "Cut.MP4" gives "mp4"; a
    // name with no dot gives "".
    val ext = msg.fileName.substringAfterLast('.', "").lowercase()
    // The message's file id serves as both the item's id and its Drive file id.
    val attachmentItem = FileItem(id = msg.fileId, name = msg.fileName, ext = ext, driveFileId = msg.fileId, thumbnailUrl = msg.thumbnailUrl)
    // Mine aligns to the end, theirs to the start; bubbles are capped at 300dp wide.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .background(if (mine) orange else surface, RoundedCornerShape(18.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            if (!mine) Text(msg.senderName, color = inkMute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            if (msg.isVoiceNote) {
                VoiceNoteRow(msg)
            } else {
                if (msg.text.isNotBlank()) Text(msg.text, color = if (mine) Color.Black else ink, fontSize = 14.sp)
                if (msg.fileId.isNotBlank()) {
                    // While this file is downloading the label reads "Opening…", and a blank file
                    // name falls back to "Attachment".
                    Text(
                        (if (downloading) "Opening… " else "📎 ") + msg.fileName.ifBlank { "Attachment" },
                        color = if (mine) Color.Black else orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 4.dp).combinedClickable(
                            onClick = { onAttachment(attachmentItem, ext) },
                            onLongClick = { onAttachmentMenu(attachmentItem) },
                        ),
                    )
                }
            }
        }
    }
}

/** Plays a voice note straight from Drive. */
@Composable
private fun VoiceNoteRow(msg: Message) {
    val scope = rememberCoroutineScope()
    // Keyed on the message id, so each voice note gets its own player; the release effect below is
    // keyed on that same player.
    val player = remember(msg.id) { MediaPlayer() }
    val isPlaying = remember { mutableStateOf(false) }
    val playbackProgress = remember { mutableFloatStateOf(0f) }
    val isLoadingPreparation = remember { mutableStateOf(false) }
    val readyToPlay = remember { mutableStateOf(false) }
    DisposableEffect(player) { PlayerReleaseEffect(this, player) }
    TextButton(onClick = {
        when {
            isPlaying.value -> { player.pause(); isPlaying.value = false }
            readyToPlay.value -> { player.start(); isPlaying.value = true }
            !isLoadingPreparation.value -> {
                isLoadingPreparation.value = true
                // Preparation runs on the IO dispatcher, so fetching the audio stays off the main
                // thread.
                scope.launch(Dispatchers.IO) {
                    prepareVoicePlayback(player, msg, isPlaying, playbackProgress, isLoadingPreparation, readyToPlay)
                }
            }
        }
    }) {
        Text(
            when {
                isLoadingPreparation.value -> "Loading voice note…"
                isPlaying.value -> "❚❚ Pause voice note"
                else -> "▶ Voice note (${msg.voiceDurationMs / 1000}s)"
            },
            color = ink,
        )
    }
}

/**
 * Posts [text] to the client's thread with the studio; in the studio's view ([fromStudio]) it is
 * sent as the studio's message.
 */
internal suspend fun sendClientMessage(viewModel: ClientViewModel, fromStudio: Boolean, text: String, projectId: String) {
    // With no signed-in user, the function returns without sending anything.
    val user = viewModel.currentUser.value ?: return
    val firebase = viewModel.firebase
    // The thread id always pairs the current user's id with the studio's; in the studio's view,
    // only the sender id and name change.
    firebase.sendMessage(
        Message(
            threadId = firebase.threadId(user.id, FirebaseRepository.ADMIN_ID),
            senderId = if (fromStudio) FirebaseRepository.ADMIN_ID else user.id,
            senderName = if (fromStudio) "Studio" else user.name,
            text = text,
            projectId = projectId,
            timestamp = Timestamp.now(),
        )
    )
}
