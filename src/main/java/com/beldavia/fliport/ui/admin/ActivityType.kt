/*
 * Lists the nine kinds of event an ActivityEvent's type can take.
 */
package com.beldavia.fliport.ui.admin

enum class ActivityType {
    UPLOAD, MESSAGE, TASK_REVIEW, TASK_DONE, APPROVAL, NEW_CLIENT, QUOTE, COMMENT, REJECTION
}
