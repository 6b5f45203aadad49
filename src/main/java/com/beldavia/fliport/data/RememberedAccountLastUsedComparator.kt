package com.beldavia.fliport.data

class RememberedAccountLastUsedComparator<T> : Comparator<T> {
    /**
     * Comparing b before a puts the newest lastUsedAt first; other element types fail the cast.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as RememberedAccount).lastUsedAt, (a as RememberedAccount).lastUsedAt)
}
