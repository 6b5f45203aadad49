/*
 * Callback that stores its file in the given file-menu state when invoked, so every invocation
 * selects the same file.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem

internal class OpenFileMenuAction(
    private val file: FileItem,
    private val fileMenu: MutableState<FileItem?>,
) : () -> Unit {
    override fun invoke() {
        fileMenu.value = file
    }
}
