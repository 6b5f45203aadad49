package com.beldavia.fliport.ui.manager

/**
 * Key function that maps every item, including null, to null.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
