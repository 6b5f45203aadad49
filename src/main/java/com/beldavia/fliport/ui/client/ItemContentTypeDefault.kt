/*
 * Content-type function that returns null for every item given.
 */
package com.beldavia.fliport.ui.client

public object ItemContentTypeDefault: (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
