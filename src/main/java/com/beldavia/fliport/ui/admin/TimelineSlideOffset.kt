/*
 * Returns a fixed slide offset of 30, whatever full height is given.
 */
package com.beldavia.fliport.ui.admin

object TimelineSlideOffset : Function1<Int, Int> {
    override fun invoke(fullHeight: Int): Int {
        return 30
    }
}
