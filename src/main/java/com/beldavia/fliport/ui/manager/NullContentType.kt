package com.beldavia.fliport.ui.manager

/**
 * Content-type function that maps every item, including null, to null.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
