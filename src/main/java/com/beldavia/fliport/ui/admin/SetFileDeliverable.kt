/*
 * Forwards each boolean it receives to the view model as the deliverable flag of the file it was
 * built with.
 */
package com.beldavia.fliport.ui.admin

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.AdminViewModel

class SetFileDeliverable(
    private val viewModel: AdminViewModel,
    private val file: FileItem
) : (Boolean) -> Unit {
    override fun invoke(isDeliverable: Boolean) {
        viewModel.setFileDeliverable(file.id, isDeliverable)
    }
}
