package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser

/**
 * Sorts newest first by createdAt seconds; non-AppUser items throw ClassCastException.
 */
class ClientsComparator<T : Any> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as AppUser).createdAt.seconds, (a as AppUser).createdAt.seconds)
}
