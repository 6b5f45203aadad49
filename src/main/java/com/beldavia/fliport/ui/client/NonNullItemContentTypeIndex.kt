package com.beldavia.fliport.ui.client

// Maps a lazy list index to the content type of the item at that index.
class NonNullItemContentTypeIndex(private val contentType: (Any) -> Any?, private val items: List<Any>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException for an index outside items; a null content type passes
        // through.
        return contentType(items[index])
    }

}
