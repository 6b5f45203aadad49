package com.beldavia.fliport.ui.client

import androidx.compose.ui.graphics.Color

/** A workspace folder entry shown in the client home tab. */
data class WorkspaceFolder(
    val id: String,
    val label: String,
    val subtitle: String,
    val color: Color,
    val onClick: () -> Unit
)
