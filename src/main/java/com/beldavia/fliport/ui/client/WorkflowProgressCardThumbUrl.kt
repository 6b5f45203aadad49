/*
 * Function object that maps a FileItem to deliverableThumbUrl, usable wherever (FileItem) ->
 * String is expected.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.FileItem

internal object WorkflowProgressCardThumbUrl : (FileItem) -> String {
    override fun invoke(file: FileItem) = file.deliverableThumbUrl()
}
