/*
 * Describes one advert: its text, image URL, action buttons, client assignments, and creation and
 * update timestamps.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; each
 * Timestamp.now() default runs separately at construction.
 */
data class Advert(
    val id:          String               = "",
    val title:       String               = "",
    val subtitle:    String               = "",
    val body:        String               = "",
    val imageUrl:    String               = "",
    val buttons:     List<AdvertButton>   = emptyList(),
    val assignments: List<AdvertAssignment> = emptyList(),
    val createdAt:   Timestamp            = Timestamp.now(),
    val updatedAt:   Timestamp            = Timestamp.now()
)
