package com.beldavia.fliport.ui.client

/**
 * Another empty () -> Unit callback with the same no-op behaviour.
 */
internal object NoOpAction3 : () -> Unit {
    override fun invoke() {}
}
