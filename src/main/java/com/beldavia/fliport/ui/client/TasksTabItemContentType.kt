/*
 * Turns an item content-type function into an index lookup, and an index outside items throws.
 */
package com.beldavia.fliport.ui.client

class TasksTabItemContentType(
            private val contentType: ((Any?) -> Any?),
            private val items: List<Any?>
        ) : (Int) -> Any? {
            override fun invoke(index: Int) = contentType(items[index])
        }
