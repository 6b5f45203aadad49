package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileItem

internal class FileItemUploadedAtComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so the newest upload sorts first; non-FileItem items throw.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as FileItem).uploadedAt.seconds, (a as FileItem).uploadedAt.seconds)
}
