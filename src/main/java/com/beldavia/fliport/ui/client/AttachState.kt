/*
 * Holds the upload status of a single attachment; every state except None keeps the Uri, file name
 * and MIME type.
 */
package com.beldavia.fliport.ui.client

import android.net.Uri

internal sealed class AttachState {
    object None : AttachState()
    data class Uploading(val uri: Uri, val fileName: String, val mimeType: String, val progress: Float) : AttachState()
    data class Failed(val uri: Uri, val fileName: String, val mimeType: String) : AttachState()
    /**
     * Only Ready carries driveFileId and thumbnailUrl.
     */
    data class Ready(val uri: Uri, val fileName: String, val mimeType: String, val driveFileId: String, val thumbnailUrl: String) : AttachState()
}
