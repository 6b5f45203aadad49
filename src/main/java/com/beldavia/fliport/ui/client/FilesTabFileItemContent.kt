package com.beldavia.fliport.ui.client

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.UploadState

import java.io.File

/**
 * progress and cachedFile may be null and are forwarded as they are, with no default put in their place.
 */
class FilesTabFileItemContent(
    val item: FileItem,
    val modifier: Modifier,
    val onAction: (Any?) -> Unit,
    val highlighted: Boolean,
    val progress: Float?,
    val cachedFile: File?,
    val expanded: Boolean,
    val downloading: Boolean,
    val alpha: Float,
    val shape: RoundedCornerShape,
    val selectedShape: RoundedCornerShape,
    val showDetails: Boolean,
    val canDelete: Boolean,
    val canDownload: Boolean,
    val uploadState: UploadState,
    val files: List<*>,
    val onDelete: () -> Unit,
    val onRename: (Any?) -> Unit,
    val onMove: (Any?) -> Unit,
    val onDownload: () -> Unit,
    val onOpenFile: () -> Unit,
    val onShare: () -> Unit,
    val onDismiss: () -> Unit,
    val index: Int,
    val count: Int,
    val columns: Int,
    val position: Int
) {

    /**
     * Keep FilesTabFileItem's order. shape and selectedShape share a type, as do the five () ->
     * Unit callbacks and the four trailing Ints, so a swap compiles unnoticed.
     */
    @Composable
    operator fun invoke(): Unit =
        FilesTabFileItem(item, modifier, onAction, highlighted, progress, cachedFile, expanded, downloading, alpha, shape, selectedShape, showDetails, canDelete, canDownload, uploadState, files, onDelete, onRename, onMove, onDownload, onOpenFile, onShare, onDismiss, index, count, columns, position)
}
