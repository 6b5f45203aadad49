package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.Manager

internal class ManagerCreatedAtComparator : Comparator<Manager> {
    /**
     * Arguments are swapped, so the newest createdAt sorts first.
     */
    override fun compare(a: Manager, b: Manager): Int = compareValues(b.createdAt.seconds, a.createdAt.seconds)
}
