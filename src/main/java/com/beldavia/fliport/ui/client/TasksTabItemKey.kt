/*
 * Maps a list index to its item's key by applying key to items[index].
 */
package com.beldavia.fliport.ui.client

class TasksTabItemKey(
            private val key: ((Any?) -> Any),
            private val items: List<Any?>
        ) : (Int) -> Any {
            override fun invoke(index: Int) = key(items[index])
        }
