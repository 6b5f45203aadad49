/*
 * Holds a picked file's content URI, display name and MIME type.
 */
package com.beldavia.fliport.ui.client

import android.net.Uri

data class PendingHomeUpload(
    val uri: Uri,
    val fileName: String,
    val mimeType: String
)
