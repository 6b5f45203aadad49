package com.beldavia.fliport.ui.client

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.beldavia.fliport.model.ProjectTask

import java.io.File

/**
 * photo, progress and range may be null and are forwarded to shellContent228 as they are.
 */
class ClientPortalShellLambda228(
    val task: ProjectTask,
    val photo: File?,
    val title: String,
    val subtitle: String,
    val index: Int,
    val modifier: Modifier,
    val expanded: Boolean,
    val progress: Float?,
    val range: Pair<*, *>?,
    val enabled: Boolean,
    val onEdit: () -> Unit,
    val onDelete: () -> Unit,
    val onComplete: () -> Unit,
    val selected: Int,
    val page: Int,
    val tab: Int
) : (Composer, Int) -> Unit {

    /**
     * title/subtitle, the three callbacks and the four Ints share types. Keep the order.
     */
    override fun invoke(p1: Composer, p2: Int): Unit =
        shellContent228(task, photo, title, subtitle, index, modifier, expanded, progress, range, enabled, onEdit, onDelete, onComplete, selected, page, tab, p1, p2)
}
