/*
 * Supplies a content-type function that maps every item to null.
 */
package com.beldavia.fliport.ui.client

object TasksTabDefaultContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
