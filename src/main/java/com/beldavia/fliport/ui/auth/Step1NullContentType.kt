package com.beldavia.fliport.ui.auth

/**
 * Returns null for every item, so all items share one content type.
 */
internal class Step1NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
