package com.beldavia.fliport.ui.client

// Default content type: every item gets null.
object NullItemContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null; one shared instance serves every list.
     */
    override fun invoke(it: Any?) = null
}
