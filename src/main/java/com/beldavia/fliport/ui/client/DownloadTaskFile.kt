/*
 * Routes a task's attachment to a viewer by writing Compose state held in the MutableState objects
 * the caller passes in, so the screen reacts to each assignment made here. Documents with a Drive
 * id or URL only set the document-viewer state. Videos either reuse a cached file or ask for the
 * stream sheet. Other files are downloaded while the downloading id, progress and byte counts are
 * published, then shown as an image preview, in the PDF viewer or in an external app. Failures go
 * to the error state, and the download state is cleared in every case.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.ui.components.isDocFile
import com.beldavia.fliport.ui.components.isImageFile
import com.beldavia.fliport.ui.components.isPdfFile
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File

/**
 * Opens a task's attached file: documents go to the document viewer, videos play from the
 * cache or as a stream, other files are downloaded from Drive or the attached URL and shown
 * as an image, a PDF or handed to an external app.
 */
internal suspend fun downloadTaskFile(
    task: ProjectTask, ext: String, driveId: String, fileItem: FileItem, isVideo: Boolean, cached: File?,
    viewModel: ClientViewModel, context: Context,
    docViewFileState: MutableState<FileItem?>,
    reviewTaskForViewerState: MutableState<ProjectTask?>,
    videoFileState: MutableState<FileItem?>,
    videoLocalFileState: MutableState<File?>,
    showStreamSheetState: MutableState<Boolean>,
    downloadingFileIdState: MutableState<String?>,
    downloadProgressState: MutableState<Float?>,
    downloadBytesState: MutableState<Pair<Long, Long>?>,
    previewFileState: MutableState<FileItem?>,
    previewUriState: MutableState<Uri?>,
    pdfFileState: MutableState<FileItem?>,
    pdfLocalFileState: MutableState<File?>,
    downloadErrorState: MutableState<String?>
) {
    // These delegated locals read and write through the passed holders, so each assignment below
    // updates the caller's state directly.
    var docViewFile by docViewFileState
    var reviewTaskForViewer by reviewTaskForViewerState
    var videoFile by videoFileState
    var videoLocalFile by videoLocalFileState
    var showStreamSheet by showStreamSheetState
    var downloadingFileId by downloadingFileIdState
    var downloadProgress by downloadProgressState
    var downloadBytes by downloadBytesState
    var previewFile by previewFileState
    var previewUri by previewUriState
    var pdfFile by pdfFileState
    var pdfLocalFile by pdfLocalFileState
    var downloadError by downloadErrorState

    val rawUrl = task.attachedFileUrl
    when {
        // A document whose Drive id and URL are both blank skips this branch. Unless it is a
        // video, it falls to the download branch, where the missing source raises an error that
        // ends in the error state.
        isDocFile(ext) && (driveId.isNotBlank() || rawUrl.isNotBlank()) -> docViewFile = fileItem
        isVideo -> {
            // A cached file plays locally, and the task is kept for the viewer alongside it.
            if (cached != null) {
                reviewTaskForViewer = task
                videoFile = fileItem
                videoLocalFile = cached
            } else {
                showStreamSheet = true
            }
        }
        else -> {
            // Progress and byte counts start as null, so values from an earlier download don't
            // show before the first callback.
            downloadingFileId = task.id; downloadProgress = null; downloadBytes = null
            runCatching {
                val onProgress: (Float) -> Unit = { p -> downloadProgress = p }
                val local = when {
                    // A non-blank Drive id wins even when a URL is also set, and only the URL path
                    // reports byte counts.
                    driveId.isNotBlank() ->
                        FileDownloader.download(context, viewModel.drive, driveId, ext, onProgress)
                    rawUrl.isNotBlank() ->
                        FileDownloader.downloadFromUrl(
                            context, rawUrl, task.id, ext,
                            onProgress,
                            { dl, tot -> downloadBytes = Pair(dl, tot) }
                        )
                    else -> error("No file source available")
                }
                when {
                    isImageFile(ext) -> {
                        reviewTaskForViewer = task
                        previewFile = fileItem
                        // Images are shown through a content Uri built from the downloaded file.
                        previewUri = FileDownloader.contentUri(context, local)
                    }
                    isPdfFile(ext) -> { pdfFile = fileItem; pdfLocalFile = local }
                    else -> FileDownloader.openFile(context, local, ext)
                }
            }.onFailure { downloadError = it.message }
            // This runs after both success and failure, because runCatching returns instead of
            // throwing.
            downloadingFileId = null; downloadProgress = null; downloadBytes = null
        }
    }
}
