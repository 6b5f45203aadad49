/*
 * Describes one account: identity and company, role and status, amounts paid and remaining,
 * delivery date, push token, archive flag and a switch for each notification kind.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * All fields have defaults, so an empty instance is a CLIENT in PENDING status with all four
 * notification switches on and createdAt set when built.
 */
data class AppUser(
    val id:            String     = "",
    val name:          String     = "",
    val email:         String     = "",
    val company:       String     = "",
    val role:          UserRole   = UserRole.CLIENT,
    val status:        UserStatus = UserStatus.PENDING,
    val initials:      String     = "",
    val createdAt:     Timestamp  = Timestamp.now(),
    val avatarUrl:     String     = "",
    val amountPaid:    Double     = 0.0,
    val amountRemaining: Double   = 0.0,
    val deliveryDate:  String     = "",
    val hasPassword:   Boolean    = false,
    val fcmToken:      String     = "",   // FCM device token for push notifications
    val archived:      Boolean    = false,
    // Per-user notification preferences
    val notifMessages: Boolean    = true,
    val notifTasks:    Boolean    = true,
    val notifFiles:    Boolean    = true,
    val notifQuotes:   Boolean    = true
)
