package com.beldavia.fliport.ui.client

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color

// ── Folder configuration holder ───────────────────────────────────────────────

class FolderConfigHolder(
    val overrides:     SnapshotStateMap<String, Pair<String, Color>>,
    val descOverrides: SnapshotStateMap<String, String>,
    val locked:        SnapshotStateList<String>,
    val customFolders: SnapshotStateList<CustomFolder>,
    val save:          () -> Unit
)
