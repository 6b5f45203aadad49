package com.beldavia.fliport.ui.admin

/**
 * Ignores its argument and always returns 30, whatever size is passed.
 */
object ThirtyOffset : Function1<Int, Int> {
    override fun invoke(p1: Int): Int {
        return 30
    }
}
