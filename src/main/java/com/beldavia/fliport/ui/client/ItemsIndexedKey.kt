/*
 * Turns an (index, item) key function into an index-only one by looking up items[index].
 */
package com.beldavia.fliport.ui.client

private class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
