/*
 * Looks up a list index's item and returns its content type from the wrapped function.
 */
package com.beldavia.fliport.ui.client

public class ItemContentTypeIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
): (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
