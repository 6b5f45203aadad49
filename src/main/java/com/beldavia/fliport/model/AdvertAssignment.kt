/*
 * Records one client's assignment to an advert, with its trigger schedule, trigger count and
 * delivery and open times.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * Defaults: triggerMode "manual", timesPerDay 1, triggerHour 9, triggerCount 0; the
 * lastTriggeredAt, deliveredAt and openedAt timestamps start as null.
 */
data class AdvertAssignment(
    val clientId:          String    = "",
    val clientName:        String    = "",
    val triggerMode:       String    = "manual",
    val timesPerDay:       Int       = 1,
    val triggerHour:       Int       = 9,
    val assignedAt:        Timestamp = Timestamp.now(),
    val lastTriggeredAt:   Timestamp? = null,
    val triggerCount:      Int       = 0,
    val deliveredAt:       Timestamp? = null,
    val openedAt:          Timestamp? = null
)
