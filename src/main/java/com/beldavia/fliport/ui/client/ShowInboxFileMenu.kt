package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.FileItem

/**
 * Click handler that sets attachmentItem as the current file-menu target.
 */
class ShowInboxFileMenu(val attachmentItem: FileItem, val inboxFileMenu: MutableState<FileItem?>) :
    () -> Unit {
    override fun invoke() {
        inboxFileMenu.value = attachmentItem
    }
}
