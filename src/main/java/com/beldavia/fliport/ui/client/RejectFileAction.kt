/*
 * Holds a file so that a click asks the client view model to reject it by id.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.ClientViewModel

internal class RejectFileAction(
    private val viewModel: ClientViewModel,
    private val file: FileItem
) : () -> Unit {
    override fun invoke() {
        viewModel.rejectFile(file.id)
    }
}
