package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.data.DriveFileInfo

internal class DriveArchiveNameComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so names sort in reverse order, Z before A.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as DriveFileInfo).name, (a as DriveFileInfo).name)
}
