package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.Manager

internal class ManagerCreatedAtComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so the newest createdAt sorts first; non-Manager items throw.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as Manager).createdAt.seconds, (a as Manager).createdAt.seconds)
}
