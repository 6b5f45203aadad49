/*
 * Click handler that decides how a file opens. If downloadingFileId holds an id, a download is
 * running and the click is dropped. Otherwise the file is marked seen and then either downloaded
 * and handed to an external app or shown in-app, depending on whether in-app media is on.
 * Downloads run in scope and fill the shared states that the screen's viewers read.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.isDocFile
import com.beldavia.fliport.ui.components.isInAppMediaEnabled
import com.beldavia.fliport.viewmodel.AdminViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenFileOnClick(
    private val viewModel: AdminViewModel,
    private val file: FileItem,
    private val context: Context,
    private val scope: CoroutineScope,
    private val downloadingFileId: MutableState<String?>,
    private val fileDownloadProgress: MutableState<Float?>,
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
        if (downloadingFileId.value != null) {
            return
        }
        // Marked before any download starts, so a file counts as seen even if its download later
        // fails.
        viewModel.markFileSeen(file.id)
        // With in-app media off, every type, doc files included, is downloaded and handed to an
        // external app.
        if (!isInAppMediaEnabled(context)) {
            scope.launch {
                downloadAndOpenFile(
                    file,
                    downloadingFileId,
                    fileDownloadProgress,
                    context,
                    viewModel,
                    downloadError
                )
            }
        } else {
            when {
                // Doc files only set docViewFile, and no download starts on this click, so
                // downloadingFileId stays null.
                isDocFile(file.ext) -> {
                    docViewFile.value = file
                }
                else -> {
                    scope.launch {
                        // Passing the video states lets a video play in-app instead of going to an
                        // external app.
                        downloadAndPreviewFile(
                            file,
                            downloadingFileId,
                            fileDownloadProgress,
                            context,
                            viewModel,
                            previewFile,
                            previewUri,
                            pdfFile,
                            pdfLocalFile,
                            videoFile,
                            videoLocalFile,
                            downloadError
                        )
                    }
                }
            }
        }
    }
}
