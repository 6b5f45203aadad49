/*
 * Handles a tap on a task file by marking it seen and then either opening it externally or sending
 * it to an in-app viewer through Compose state. A click is ignored while downloadingFileId holds
 * an id. Each download sets that id first and clears it once the file has been handled, whether it
 * succeeded or failed. Download progress goes into downloadProgress, and a failure stores its
 * exception message in downloadError. Doc files go to the in-app viewer with no download. Images,
 * PDFs and videos are downloaded and their state pairs set, and any other type is passed to
 * openFile.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.isDocFile
import com.beldavia.fliport.ui.components.isImageFile
import com.beldavia.fliport.ui.components.isInAppMediaEnabled
import com.beldavia.fliport.ui.components.isPdfFile
import com.beldavia.fliport.ui.components.isVideoFile
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TasksTabFileClick(
        private val viewModel: ClientViewModel,
        private val file: FileItem,
        private val context: Context,
        private val scope: CoroutineScope,
        private val downloadingFileId: MutableState<String?>,
        private val downloadProgress: MutableState<Float?>,
        private val downloadError: MutableState<String?>,
        private val docViewFile: MutableState<FileItem?>,
        private val previewFile: MutableState<FileItem?>,
        private val previewUri: MutableState<Uri?>,
        private val pdfFile: MutableState<FileItem?>,
        private val pdfLocalFile: MutableState<File?>,
        private val videoFile: MutableState<FileItem?>,
        private val videoLocalFile: MutableState<File?>
    ) : () -> Unit {
        override fun invoke() {
            // Ignore clicks while another download is running
            if (downloadingFileId.value != null) return
            viewModel.markTaskSeen(file.id)
            // When in-app media is off, every file type is downloaded and handed to openFile,
            // including doc files.
            val inAppAllowed = isInAppMediaEnabled(context)
            if (!inAppAllowed) {
                scope.launch {
                    downloadingFileId.value = file.id
                    // Clears the previous value so a stale fraction does not show before the
                    // progress callback reports one.
                    downloadProgress.value = null
                    // runCatching keeps a download or open failure from skipping the state reset
                    // that follows it.
                    runCatching {
                        val localFile = FileDownloader.download(context, viewModel.drive, file.driveFileId, file.ext) { p -> downloadProgress.value = p }
                        FileDownloader.openFile(context, localFile, file.ext)
                    }.onFailure { e ->
                        downloadError.value = e.message
                    }
                    downloadingFileId.value = null
                    downloadProgress.value = null
                }
            } else {
                // Doc files only set docViewFile, so downloadingFileId and the progress state are
                // left untouched.
                if (isDocFile(file.ext)) {
                    docViewFile.value = file
                } else {
                    scope.launch {
                        downloadingFileId.value = file.id
                        downloadProgress.value = null
                        runCatching {
                            val localFile = FileDownloader.download(context, viewModel.drive, file.driveFileId, file.ext) { p -> downloadProgress.value = p }
                            when {
                                isImageFile(file.ext) -> {
                                    previewFile.value = file
                                    // The image preview gets a content URI built from the
                                    // downloaded file, while PDF and video keep the File itself.
                                    previewUri.value = FileDownloader.contentUri(context, localFile)
                                }
                                isPdfFile(file.ext) -> {
                                    pdfFile.value = file
                                    pdfLocalFile.value = localFile
                                }
                                isVideoFile(file.ext) -> {
                                    videoFile.value = file
                                    videoLocalFile.value = localFile
                                }
                                else -> FileDownloader.openFile(context, localFile, file.ext)
                            }
                        }.onFailure { e ->
                            downloadError.value = e.message
                        }
                        // Cleared after both success and failure so that later clicks are accepted
                        // again.
                        downloadingFileId.value = null
                        downloadProgress.value = null
                    }
                }
            }
        }
    }
