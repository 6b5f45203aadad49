/*
 * Reports that the picked signature image was unreadable by calling onDone with an empty URL and a
 * fixed message.
 */
package com.beldavia.fliport.viewmodel

internal fun uploadSignatureImageFailure(onDone: (String, String?) -> Unit) {
    onDone("", "Could not read the picked image.")
}
