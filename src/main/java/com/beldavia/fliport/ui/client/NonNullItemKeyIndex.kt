package com.beldavia.fliport.ui.client

// Maps a lazy list index to the key of the item at that index.
class NonNullItemKeyIndex(private val key: (Any) -> Any, private val items: List<Any>): (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws IndexOutOfBoundsException for an index outside items; key must never return null.
        return key(items[index])
    }

}
