package com.beldavia.fliport.data

import com.beldavia.fliport.model.ProjectTask

class TaskForProjectComparator : Comparator<ProjectTask> {
    /**
     * Ascending by sortOrder, the same ordering as TaskForClientComparator.
     */
    override fun compare(a: ProjectTask, b: ProjectTask): Int =
        compareValues(a.sortOrder, b.sortOrder)
}
