/*
 * Counts pending files that require approval, were not uploaded by "admin" and whose ids are
 * unseen.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem

fun unseenPendingClientFileCount(
    files: List<FileItem>,
    seen: Set<String>
) = files.count {
    it.requiresApproval &&
        it.approvalStatus == FileApprovalStatus.PENDING &&
        it.uploadedBy != "admin" &&
        it.id !in seen
}
