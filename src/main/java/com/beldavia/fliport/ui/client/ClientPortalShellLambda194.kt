package com.beldavia.fliport.ui.client

import androidx.compose.runtime.Composer

import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.viewmodel.ClientViewModel

/**
 * Holds the values shellContent194 needs for one task; they are read on each invoke.
 */
class ClientPortalShellLambda194(
    val task: ProjectTask,
    val index: Int,
    val count: Int,
    val onEdit: () -> Unit,
    val onDelete: () -> Unit,
    val onComplete: () -> Unit,
    val onAssign: () -> Unit,
    val onStatusChange: (Any?) -> Unit,
    val expanded: Boolean,
    val clientViewModel: ClientViewModel,
    val enabled: Boolean,
    val selected: Int,
    val page: Int,
    val tab: Int
) : (Composer, Int) -> Unit {

    /**
     * onEdit, onDelete, onComplete and onAssign share a type, and so do the three trailing Ints.
     * Keep the order.
     */
    override fun invoke(p1: Composer, p2: Int): Unit =
        shellContent194(task, index, count, onEdit, onDelete, onComplete, onAssign, onStatusChange, expanded, clientViewModel, enabled, selected, page, tab, p1, p2)
}
