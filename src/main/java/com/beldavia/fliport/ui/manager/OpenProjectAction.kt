package com.beldavia.fliport.ui.manager

import com.beldavia.fliport.model.Project

// Click handler that opens the given project together with its client.
internal fun openProjectAction(project: Project, onOpenProject: (String, String, String) -> Unit): () -> Unit =
    { onOpenProject(project.id, project.clientId, project.clientName) }
