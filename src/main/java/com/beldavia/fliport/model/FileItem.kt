/*
 * Holds one stored file record, including its Drive links, approval state and review-feedback
 * thread. Every property has a default, so Kotlin also generates a no-argument constructor, which
 * lets the Firestore SDK rebuild the record from a document and leave missing fields at these
 * defaults.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

data class FileItem(
    val id: String = "",
    val name: String = "",
    val ext: String = "",
    val sizeMb: String = "",
    val projectId: String = "",
    val projectTitle: String = "",
    val uploadedBy: String = "",
    val uploadedByName: String = "",
    val clientId: String = "",
    val driveFileId: String = "",
    val driveViewLink: String = "",
    val thumbnailUrl: String = "",
    val approvalStatus: FileApprovalStatus = FileApprovalStatus.PENDING,
    val taskTitle: String = "",
    val requiresApproval: Boolean = false,
    val uploadedAt: Timestamp = Timestamp.now(),
    @PropertyName("mod") val isMod: Boolean = false,
    @PropertyName("deliverable") val isDeliverable: Boolean = false,
    val deliverableTaskId: String = "",
    val deliverableTaskTitle: String = "",
    val reviewFeedback: Boolean = false,
    val reviewFeedbackTaskId: String = "",
    val reviewFeedbackComment: String = "",
    val reviewFeedbackAdminComment: String = "",
    val reviewFeedbackMessages: List<ReviewFeedbackMessage> = emptyList(),
    val reviewFeedbackOpen: Boolean = false,
    val reviewFeedbackClientUnread: Boolean = false,
    val reviewFeedbackAdminUnread: Boolean = false,
    val folderOverride: String = "",
    val clientName: String = "",
    val fileCategory: String = "",
    val isArchived: Boolean = false,
    val isAdminUpload: Boolean = false,
    val isAiGenerated: Boolean = false,
    val isEditable: Boolean = false,
    val canDownload: Boolean = true
)
