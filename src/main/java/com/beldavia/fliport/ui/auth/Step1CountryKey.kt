package com.beldavia.fliport.ui.auth

// Maps a list index to the key of the item at that index.
internal class Step1CountryKey(private val keyOf: (Country) -> Any, private val items: List<Country>) : (Int) -> Any {
    /**
     * Keys must be unique across items; duplicates make the lazy list throw.
     */
    override fun invoke(p1: Int): Any = keyOf(items[p1])
}
