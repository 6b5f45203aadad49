package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.FileItem

/**
 * Click handler that sets attachmentItem as the file to preview.
 */
class PreviewInboxFile(val attachmentItem: FileItem, val inboxPreviewFile: MutableState<FileItem?>) :
    () -> Unit {
    override fun invoke() {
        inboxPreviewFile.value = attachmentItem
    }
}
