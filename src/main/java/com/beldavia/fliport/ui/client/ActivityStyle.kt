package com.beldavia.fliport.ui.client

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// ─── Shared models ────────────────────────────────────────────────────────────

internal data class ActivityStyle(val icon: ImageVector, val color: Color, val badge: String)
