/*
 * Wraps deleting one file as a no-argument callback that asks AdminViewModel to delete it by id.
 */
package com.beldavia.fliport.ui.admin

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.AdminViewModel

private class DeleteFileAction(
    private val viewModel: AdminViewModel,
    private val file: FileItem
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteFile(file.id)
    }
}
