/*
 * Function object that, when invoked, stores its file in the shared fileMenu state.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem

internal class SetFileMenuAction(
    private val file: FileItem,
    private val fileMenu: MutableState<FileItem?>
) : () -> Unit {
    override fun invoke() {
        fileMenu.value = file
    }
}
