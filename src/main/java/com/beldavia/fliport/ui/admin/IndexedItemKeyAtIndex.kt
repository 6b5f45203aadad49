/*
 * Adapts an index-and-item key function into an index-only lookup over items.
 */
package com.beldavia.fliport.ui.admin

class IndexedItemKeyAtIndex(private val key: (index: Int, item: Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
