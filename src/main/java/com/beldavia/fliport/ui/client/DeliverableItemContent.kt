/*
 * Bundles the arguments of one DeliverableItem call in an object, so the call can be made later by
 * invoking it. invoke passes all fourteen stored values in constructor order.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.beldavia.fliport.model.FileItem

import java.io.File

/**
 * progress and cachedFile may be null and are forwarded to DeliverableItem as they are.
 */
class DeliverableItemContent(
    val item: FileItem,
    val modifier: Modifier,
    val selected: Boolean,
    val progress: Float?,
    val cachedFile: File?,
    val unlocked: Boolean,
    val downloading: Boolean,
    val onOpen: () -> Unit,
    val onUnmark: () -> Unit,
    val onShare: () -> Unit,
    val onDownload: () -> Unit,
    val index: Int,
    val count: Int,
    val studioView: Int
) {

    /**
     * Keep DeliverableItem's parameter order. The four () -> Unit callbacks share a type, and so
     * do index, count and studioView, so a swap compiles unnoticed.
     */
    @Composable
    operator fun invoke(): Unit =
        DeliverableItem(item, modifier, selected, progress, cachedFile, unlocked, downloading, onOpen, onUnmark, onShare, onDownload, index, count, studioView)
}
