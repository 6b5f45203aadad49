package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileItem

internal class FileItemUploadedAtComparator : Comparator<FileItem> {
    /**
     * Arguments are swapped, so the newest upload sorts first.
     */
    override fun compare(a: FileItem, b: FileItem): Int = compareValues(b.uploadedAt.seconds, a.uploadedAt.seconds)
}
