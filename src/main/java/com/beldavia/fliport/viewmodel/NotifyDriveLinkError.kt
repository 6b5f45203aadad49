/*
 * Passes a Drive link error message straight to the caller's callback.
 */
package com.beldavia.fliport.viewmodel

fun notifyDriveLinkError(onError: (String) -> Unit, msg: String) = onError(msg)
