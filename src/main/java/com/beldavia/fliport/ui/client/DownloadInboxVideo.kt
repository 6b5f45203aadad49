/*
 * Downloads a message's video attachment and publishes the local file and its item for playback.
 * If the download fails, it opens the file's Drive URL in the browser instead.
 */
package com.beldavia.fliport.ui.client

import android.content.Context

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.ui.components.driveUrl
import com.beldavia.fliport.ui.components.openUrl
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.ClientViewModel

import java.io.File

suspend fun downloadInboxVideo(
    context: Context,
    viewModel: ClientViewModel,
    msg: Message,
    msgExt: String,
    attachmentItem: FileItem,
    inboxVideoFile: MutableState<File?>,
    inboxVideoFileItem: MutableState<FileItem?>,
    inboxDownloadingId: MutableState<String?>
) {
    // runCatching catches every Throwable, so any exception from the download takes the browser
    // path.
    runCatching {
        FileDownloader.download(
            context,
            viewModel.drive,
            msg.fileId,
            msgExt
        )
    }.onSuccess {
        inboxVideoFile.value = it
        inboxVideoFileItem.value = attachmentItem
    }.onFailure {
        // Fall back to viewing the file in the browser.
        openUrl(context, driveUrl(msg.fileId))
    }

    // Cleared on both outcomes; InboxAttachmentAction sets it before launching this call.
    inboxDownloadingId.value = null
}
