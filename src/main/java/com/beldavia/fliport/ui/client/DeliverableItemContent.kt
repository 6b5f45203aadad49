package com.beldavia.fliport.ui.client

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.beldavia.fliport.model.FileItem

import java.io.File

/**
 * progress and file may be null and are forwarded to DeliverableItem as they are.
 */
class DeliverableItemContent(
    val item: FileItem,
    val modifier: Modifier,
    val selected: Boolean,
    val progress: Float?,
    val file: File?,
    val expanded: Boolean,
    val isActive: Boolean,
    val onOpen: () -> Unit,
    val onDelete: () -> Unit,
    val onShare: () -> Unit,
    val onDownload: () -> Unit,
    val index: Int,
    val count: Int,
    val columns: Int
) {

    /**
     * The four () -> Unit callbacks and the three Ints share types, so keep this order.
     */
    @Composable
    operator fun invoke(): Unit =
        DeliverableItem(item, modifier, selected, progress, file, expanded, isActive, onOpen, onDelete, onShare, onDownload, index, count, columns)
}
