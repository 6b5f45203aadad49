package com.beldavia.fliport.ui.client

// Maps a lazy list index to the content type of the item at that index.
class NullableItemContentTypeIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items may be null here, so contentType must accept null; index must lie within items.
        return contentType(items[index])
    }

}
