/*
 * Holds one project record as an immutable value: client, status, task counts, due date, contract
 * text and stats counts, with times as Firebase Timestamp values.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. createdAt
 * defaults to Timestamp.now(), taken each time an instance is built without it. dueDate and
 * statsLastFetched stay null until set.
 */
data class Project(
    val id: String = "",
    val title: String = "",
    val clientId: String = "",
    val clientName: String = "",
    val status: ProjectStatus = ProjectStatus.ACTIVE,
    val progress: Int = 0,
    val tasksOpen: Int = 0,
    val tasksDone: Int = 0,
    val dueLabel: String = "",
    val dueDate: Timestamp? = null,
    val lead: String = "",
    val colorHex: String = "#FFA500",
    val createdAt: Timestamp = Timestamp.now(),
    val description: String = "",
    val pinned: Boolean = false,
    val driveFolderId: String = "",
    val serviceId: String = "",
    val contractStatus: String = "",
    val contractText: String = "",
    val contractCarriedOverFromProjectId: String = "",
    val sourceQuoteId: String = "",
    val statsUrl: String = "",
    val statsPlatform: String = "",
    val statsViews: Long = 0L,
    val statsLikes: Long = 0L,
    val statsComments: Long = 0L,
    val statsLastFetched: Timestamp? = null
)
