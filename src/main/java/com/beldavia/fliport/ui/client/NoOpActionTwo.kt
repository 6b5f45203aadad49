package com.beldavia.fliport.ui.client

/**
 * Shared callback that does nothing when invoked.
 */
internal object NoOpActionTwo : () -> Unit {
    override fun invoke() {}
}
