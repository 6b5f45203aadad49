package com.beldavia.fliport.model

/** Declaration order is the order the status dropdown lists them in. */
enum class ProjectStatus {
    ACTIVE,
    REVIEW,
    ON_HOLD,
    COMPLETED
}
