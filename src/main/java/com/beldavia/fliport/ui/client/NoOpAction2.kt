package com.beldavia.fliport.ui.client

/**
 * Does nothing when invoked. Usable where a () -> Unit is required.
 */
internal object NoOpAction2 : () -> Unit {
    override fun invoke() {}
}
