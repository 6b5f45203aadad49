/*
 * Tap callback that puts its file into the shared filesFileMenu state, replacing any file already
 * held there.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem

internal class FilesTabMenuClick(private val file: FileItem, private val filesFileMenu: MutableState<FileItem?>) : () -> Unit {
    override fun invoke() {
        filesFileMenu.value = file
    }
}
