package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/** A sign-up or access request filed for the admin; every field defaults for Firestore. */
data class AccessRequest(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val company: String = "",
    val title: String = "",
    val phone: String = "",
    val serviceCategory: String = "",
    val projectBrief: String = "",
    val projectDate: String = "",
    val userId: String = "",
    val accountPassword: String = "",
    val popUrl: String = "",
    val popSubmitted: Boolean = false,
    val createdAt: Timestamp = Timestamp.now()
)
