/*
 * Turns a list index into that item's content type using the given function.
 */
package com.beldavia.fliport.ui.manager

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
