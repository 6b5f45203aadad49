package com.beldavia.fliport.model

/** A new account is PENDING until it is activated; a SUSPENDED one can't sign in. */
enum class UserStatus {
    PENDING,
    ACTIVE,
    SUSPENDED
}
