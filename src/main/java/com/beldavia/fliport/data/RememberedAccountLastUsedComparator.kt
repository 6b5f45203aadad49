package com.beldavia.fliport.data

class RememberedAccountLastUsedComparator : Comparator<RememberedAccount> {
    /**
     * Comparing b before a puts the newest lastUsedAt first.
     */
    override fun compare(a: RememberedAccount, b: RememberedAccount): Int = compareValues(b.lastUsedAt, a.lastUsedAt)
}
