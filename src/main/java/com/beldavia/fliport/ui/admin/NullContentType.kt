package com.beldavia.fliport.ui.admin


/**
 * Content type function that returns null for any argument.
 */
object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
