/*
 * Supplies a null content type for every index of the item list.
 */
package com.beldavia.fliport.ui.admin

class NullContentTypeAtIndex(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
