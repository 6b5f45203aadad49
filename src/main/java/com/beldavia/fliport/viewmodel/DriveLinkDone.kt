/*
 * Runs the callback at once; nothing inside it suspends.
 */
package com.beldavia.fliport.viewmodel

suspend fun driveLinkDone(onDone: () -> Unit) = onDone()
