/*
 * Looks up a list index's item and returns the key the wrapped function computes.
 */
package com.beldavia.fliport.ui.client

public class ItemKeyIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
): (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
