/*
 * Decides which viewer a client tab shows, and draws it. Other code sets fields on a
 * ClientViewerStates, and ClientFileViewers reads them on every recomposition. Setting a field
 * opens its viewer, and each close handler clears the same fields to dismiss it. Documents leave
 * the app for their Drive page at once. A failed open or download shows as a snackbar for three
 * seconds. While reviewTaskForViewer is set, the image and video viewers send a drawn-on frame to
 * submitReviewFeedbackFrame as that task's feedback.
 */
package com.beldavia.fliport.ui.client

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.ui.components.ImagePreviewSheet
import com.beldavia.fliport.ui.components.PdfViewerSheet
import com.beldavia.fliport.ui.components.VideoPlayerSheet
import com.beldavia.fliport.ui.components.driveUrl
import com.beldavia.fliport.ui.components.openUrl
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File
import kotlinx.coroutines.delay

/**
 * What a tab is opening: the one download in flight, and the file each in-app viewer shows.
 * The open-file routines of this package write these states; [ClientFileViewers] shows them.
 */
internal class ClientViewerStates {
    val downloadingFileId = mutableStateOf<String?>(null)
    val downloadProgress = mutableStateOf<Float?>(null)
    val downloadBytes = mutableStateOf<Pair<Long, Long>?>(null)
    val downloadError = mutableStateOf<String?>(null)
    val docViewFile = mutableStateOf<FileItem?>(null)
    val previewFile = mutableStateOf<FileItem?>(null)
    /**
     * Passed to the image viewer as its uri. Closing that viewer clears it together with
     * previewFile.
     */
    val previewUri = mutableStateOf<Uri?>(null)
    val pdfFile = mutableStateOf<FileItem?>(null)
    /**
     * The PDF viewer appears only when pdfFile and this local copy are both non-null. Closing the
     * viewer clears both.
     */
    val pdfLocalFile = mutableStateOf<File?>(null)
    val videoFile = mutableStateOf<FileItem?>(null)
    /**
     * Like the PDF pair, the video player needs videoFile and this local copy both set before it
     * shows.
     */
    val videoLocalFile = mutableStateOf<File?>(null)
    /**
     * Only the image and video close handlers clear this; closing the PDF viewer leaves it as it
     * was.
     */
    val reviewTaskForViewer = mutableStateOf<ProjectTask?>(null)
}

/**
 * remember keeps one instance across the caller's recompositions, so open viewers and an in-flight
 * download survive redraws.
 */
@Composable
internal fun rememberClientViewerStates(): ClientViewerStates = remember { ClientViewerStates() }

/**
 * The image, PDF and video viewers for whatever [viewers] holds, the Drive page for documents, and a
 * short-lived message when a download failed.
 */
@Composable
internal fun ClientFileViewers(viewers: ClientViewerStates, viewModel: ClientViewModel) {
    val context = LocalContext.current
    viewers.docViewFile.value?.let { doc ->
        // Documents have no in-app viewer; they open on their Drive page.
        LaunchedEffect(doc.id) {
            // Uses the document's own Drive view link when it is non-blank; otherwise it builds a
            // link from driveFileId. Anything thrown becomes downloadError, so it shows in the
            // snackbar below.
            runCatching { openUrl(context, doc.driveViewLink.ifBlank { driveUrl(doc.driveFileId) }) }
                .onFailure { viewers.downloadError.value = it.message }
            // Cleared after every attempt, whether it succeeded or failed. This takes the block
            // out of composition, so opening the same document again starts a fresh effect.
            viewers.docViewFile.value = null
        }
    }
    // A file opened to review a task takes the drawn-on frame as that task's feedback.
    val reviewTask = viewers.reviewTaskForViewer.value
    // Null when no review task is set. Both viewers read that null as "not in review mode", for
    // example through isReviewFeedbackMode = sendFeedback != null.
    val sendFeedback: (suspend (File, String, String, (Long, Long) -> Unit) -> Unit)? =
        reviewTask?.let { task -> { f, name, desc, onProgress -> submitReviewFeedbackFrame(viewModel, task, f, name, desc, onProgress) } }
    // Closing the image viewer clears the file, its uri and the review task in one step.
    viewers.previewFile.value?.let { file ->
        ImagePreviewSheet(
            item = file,
            onClose = { viewers.previewFile.value = null; viewers.previewUri.value = null; viewers.reviewTaskForViewer.value = null },
            uri = viewers.previewUri.value,
            isReviewFeedbackMode = sendFeedback != null,
            onSendFrame = sendFeedback,
            onAnnotationExported = { uri, name, dest, _ -> viewModel.uploadAnnotatedFrame(uri, name, dest) },
        )
    }
    val pdfTarget = viewers.pdfFile.value
    val pdfLocal = viewers.pdfLocalFile.value
    if (pdfTarget != null && pdfLocal != null) {
        PdfViewerSheet(item = pdfTarget, file = pdfLocal, onClose = { viewers.pdfFile.value = null; viewers.pdfLocalFile.value = null })
    }
    val videoTarget = viewers.videoFile.value
    val videoLocal = viewers.videoLocalFile.value
    if (videoTarget != null && videoLocal != null) {
        // One handler serves dismiss, submit-for-review and exit, so every way out resets the
        // video pair and the review task.
        val close = { viewers.videoFile.value = null; viewers.videoLocalFile.value = null; viewers.reviewTaskForViewer.value = null }
        // On retry only the file id is used, to ask the view model for a signed stream; the other
        // three arguments are ignored.
        VideoPlayerSheet(
            file = videoTarget,
            localFile = videoLocal,
            onDismiss = close,
            reviewFeedbackHandler = sendFeedback,
            onExportFrame = { uri, name, dest -> viewModel.uploadAnnotatedFrame(uri, name, dest) },
            onAnnotationExported = { uri, label, dest, _ -> viewModel.uploadAnnotatedFrame(uri, label, dest) },
            onSubmitForReview = close,
            onExit = close,
            onRetry = { fileId, _, _, _ -> viewModel.requestSignedSubmittedStream(fileId) },
        )
    }
    // The effect is keyed on the message. A new, different error restarts the timer, while setting
    // the same text again while it shows changes no state.
    viewers.downloadError.value?.let { msg ->
        LaunchedEffect(msg) {
            // 3000 ms: the snackbar stays about three seconds, then clearing the error removes it.
            delay(3000)
            viewers.downloadError.value = null
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Snackbar(modifier = Modifier.padding(16.dp)) { Text("Download failed: $msg", fontSize = 13.sp) }
        }
    }
}
