package com.beldavia.fliport.ui.admin

import kotlin.jvm.internal.Lambda

/**
 * Key function that returns null for any argument.
 */
object ItemsNullKeyLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
