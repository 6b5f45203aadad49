/*
 * Reports that the picked login background image was unreadable by calling onDone with an empty
 * URL and a fixed message.
 */
package com.beldavia.fliport.viewmodel

internal fun uploadLoginBgImageFailure(onDone: (String, String?) -> Unit) {
    onDone("", "Could not read the picked image.")
}
