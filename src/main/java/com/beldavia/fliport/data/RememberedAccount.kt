/*
 * Holds one remembered account's email, name, photo URL and last-use time.
 */
package com.beldavia.fliport.data

data class RememberedAccount(
    val email: String,
    val name: String,
    val photoUrl: String,
    val lastUsedAt: Long
)
