package com.beldavia.fliport.ui.admin

import kotlin.jvm.internal.Lambda

/**
 * Content type function that returns null for any argument.
 */
object NullContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
