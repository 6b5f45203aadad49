package com.beldavia.fliport.ui.client

// Maps a lazy list index to the key of the item at that index.
class NullableItemKeyIndex(private val key: (Any?) -> Any, private val items: List<Any?>): (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Items may be null here, so key must accept null and still return a non-null key.
        return key(items[index])
    }

}
