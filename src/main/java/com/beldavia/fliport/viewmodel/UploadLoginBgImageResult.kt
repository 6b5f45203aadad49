/*
 * Passes a login background upload result to onDone: the URL and a null error, or an empty URL and
 * the error message, which may be null.
 */
package com.beldavia.fliport.viewmodel

internal fun uploadLoginBgImageResult(
    result: Result<String>,
    onDone: (String, String?) -> Unit
) {
    result.onSuccess { url -> onDone(url, null) }
    result.onFailure { err -> onDone("", err.message) }
}
