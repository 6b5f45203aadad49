/*
 * Maps an item index to a content type; every index yields null.
 */
package com.beldavia.fliport.ui.client

private class ItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
