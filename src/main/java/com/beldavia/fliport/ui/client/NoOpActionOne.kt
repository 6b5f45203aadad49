package com.beldavia.fliport.ui.client

/**
 * Shared callback that does nothing when invoked.
 */
internal object NoOpActionOne : () -> Unit {
    override fun invoke() {}
}
