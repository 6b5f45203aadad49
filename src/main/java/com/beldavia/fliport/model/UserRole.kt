package com.beldavia.fliport.model

/** Role a portal user's streams are read for; the session itself stores its role as a string. */
enum class UserRole {
    CLIENT
}
