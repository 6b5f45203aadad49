package com.beldavia.fliport.model

/** A file that needs the client's approval starts PENDING. */
enum class FileApprovalStatus {
    PENDING,
    APPROVED,
    REJECTED
}
