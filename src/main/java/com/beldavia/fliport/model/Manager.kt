package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * All-default fields let Firestore build it with no arguments; a missing createdAt becomes the
 * decoding time.
 */
data class Manager(
    val id: String = "",
    val email: String = "",
    val name: String = "",
    val photoUrl: String = "",
    /**
     * IDs of the projects the manager can access.
     */
    val projectIds: List<String> = emptyList(),
    val createdAt: Timestamp = Timestamp.now()
)
