/*
 * Turns a per-item key function into one that takes a list index.
 */
package com.beldavia.fliport.ui.admin


class ItemKeyAtIndex<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
