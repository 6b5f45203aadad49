/*
 * Pairs a file id and view link with a size that defaults to 0 when omitted.
 */
package com.beldavia.fliport.data

data class DriveUploadResult(
    val fileId: String,
    val webViewLink: String,
    val sizeBytes: Long = 0
)
