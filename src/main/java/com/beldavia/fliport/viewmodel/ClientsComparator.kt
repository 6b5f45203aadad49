package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser

/**
 * Sorts newest first by createdAt seconds.
 */
class ClientsComparator : Comparator<AppUser> {
    override fun compare(a: AppUser, b: AppUser): Int =
        compareValues(b.createdAt.seconds, a.createdAt.seconds)
}
