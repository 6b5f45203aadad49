/*
 * Sorts Drive files by name in reverse order, so "b" precedes "a".
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.data.DriveFileInfo

internal class DriveArchiveNameComparator : Comparator<DriveFileInfo> {
    override fun compare(a: DriveFileInfo, b: DriveFileInfo): Int = compareValues(b.name, a.name)
}
