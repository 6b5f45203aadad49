/*
 * A function object that does nothing, for callers needing an empty action.
 */
package com.beldavia.fliport.ui.client

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
