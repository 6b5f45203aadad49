/*
 * Adapts a per-item content-type function so it can be looked up by list index, reading
 * items[index] first.
 */
package com.beldavia.fliport.ui.admin


class ItemContentTypeAtIndex<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
