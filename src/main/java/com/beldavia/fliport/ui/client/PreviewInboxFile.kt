package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.FileItem

/**
 * Click handler that sets fakeItem as the file to preview.
 */
class PreviewInboxFile(val fakeItem: FileItem, val inboxPreviewFile: MutableState<FileItem?>) :
    () -> Unit {
    override fun invoke() {
        inboxPreviewFile.value = fakeItem
    }
}
