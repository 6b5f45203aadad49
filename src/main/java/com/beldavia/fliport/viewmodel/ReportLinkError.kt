/*
 * Passes an error's message, or default text, to the callback.
 */
package com.beldavia.fliport.viewmodel

internal fun reportLinkError(onError: (String) -> Unit, e: Throwable) =
    onError(e.message ?: "Failed to link file")
