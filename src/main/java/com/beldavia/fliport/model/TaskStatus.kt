package com.beldavia.fliport.model

/** A workflow task moves TODO → IN_PROGRESS → REVIEW (waiting on the client) → DONE. */
enum class TaskStatus {
    TODO,
    IN_PROGRESS,
    REVIEW,
    DONE
}
