package com.beldavia.fliport.data

import com.beldavia.fliport.model.ProjectTask

class TaskForClientComparator : Comparator<ProjectTask> {
    /**
     * Ascending by sortOrder; tasks with equal sortOrder compare as 0.
     */
    override fun compare(a: ProjectTask, b: ProjectTask): Int =
        compareValues(a.sortOrder, b.sortOrder)
}
