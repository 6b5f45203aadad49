/*
 * Counts pending files that need approval, were uploaded by someone other than the current user
 * and are not yet seen; with no user, a fixed placeholder id is compared.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem

fun countStudioFiles(fileList: List<FileItem>, user: AppUser?, seen: Set<String>): Int =
    fileList.count { it.uploadedBy != (user?.id ?: "__none__") && it.requiresApproval && it.approvalStatus == FileApprovalStatus.PENDING && !seen.contains(it.id) }
