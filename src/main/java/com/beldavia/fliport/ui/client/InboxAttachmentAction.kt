/*
 * Click handler for an inbox attachment that picks an action by file type. Documents and PDFs go
 * to the in-app preview state. Videos are marked busy and downloaded in a coroutine on the given
 * scope. Any other type, or a message with a blank file id, opens in the browser through its Drive
 * URL.
 */
package com.beldavia.fliport.ui.client

import android.content.Context

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.ui.components.driveUrl
import com.beldavia.fliport.ui.components.isDocFile
import com.beldavia.fliport.ui.components.isPdfFile
import com.beldavia.fliport.ui.components.openUrl
import com.beldavia.fliport.viewmodel.ClientViewModel

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance be passed directly as an onClick lambda. It holds two
 * contexts: msgContext for browser opens, and context for the download.
 */
class InboxAttachmentAction(
    val msg: Message,
    val msgExt: String,
    val attachmentItem: FileItem,
    val isMsgVideo: Boolean,
    val scope: CoroutineScope,
    val msgContext: Context,
    val inboxPreviewFile: MutableState<FileItem?>,
    val inboxDownloadingId: MutableState<String?>,
    val context: Context,
    val viewModel: ClientViewModel,
    val inboxVideoFile: MutableState<File?>,
    val inboxVideoFileItem: MutableState<FileItem?>
) : () -> Unit {
    override fun invoke() {
        // Only a non-blank id reaches the preview or download branches.
        if (msg.fileId.isNotBlank()) {
            if (isDocFile(msgExt) || isPdfFile(msgExt)) {
                inboxPreviewFile.value = attachmentItem
            } else if (isMsgVideo) {
                // Set synchronously so the busy state shows before the coroutine starts.
                inboxDownloadingId.value = msg.fileId
                scope.launch {
                    downloadInboxVideo(
                        context,
                        viewModel,
                        msg,
                        msgExt,
                        attachmentItem,
                        inboxVideoFile,
                        inboxVideoFileItem,
                        inboxDownloadingId
                    )
                }
            } else {
                openUrl(msgContext, driveUrl(msg.fileId))
            }
        } else {
            openUrl(msgContext, driveUrl(msg.fileId))
        }
    }
}
