/*
 * Describes one stored file by id, name, MIME type, byte size and two links, with no defaults.
 */
package com.beldavia.fliport.data

data class DriveFileInfo(
    val id: String,
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
    val webViewLink: String,
    val thumbnailLink: String
)
