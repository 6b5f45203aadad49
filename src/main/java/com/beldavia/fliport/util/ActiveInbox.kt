package com.beldavia.fliport.util

/** The chat thread that is open on screen, or null; its pushes are not shown as notifications. */
object ActiveInbox {
    @Volatile
    var threadId: String? = null
}
