/*
 * Mirrors each emitted folder configuration into the Compose snapshot collections the UI observes,
 * replacing their whole contents on every emission. Malformed override entries are dropped instead
 * of failing collection.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color

import com.beldavia.fliport.data.FolderConfigData

import kotlinx.coroutines.flow.FlowCollector

class FolderConfigCollector(
    private val overrides: SnapshotStateMap<String, Pair<String, Color>>,
    private val descOverrides: SnapshotStateMap<String, String>,
    private val locked: SnapshotStateList<String>,
    private val customFolders: SnapshotStateList<CustomFolder>
) : FlowCollector<FolderConfigData> {
    override suspend fun emit(value: FolderConfigData) {
        // Clearing first means any folder id missing from the new value loses its label, color and
        // description.
        overrides.clear()
        descOverrides.clear()
        // An entry without a string label or a numeric color is skipped entirely, so its
        // description is ignored too.
        value.overrides.forEach { (fid, m) ->
            val label = m["label"] as? String ?: return@forEach
            // Color may arrive as a Long or, after JSON round-trips, as a Double
            val colorLong = (m["color"] as? Long) ?: (m["color"] as? Double)?.toLong() ?: return@forEach
            overrides[fid] = label to Color(colorLong)
            (m["description"] as? String)?.takeIf { it.isNotBlank() }?.let {
                descOverrides[fid] = it
            }
        }
        // Duplicates in the incoming list are dropped, keeping the order of first occurrence.
        locked.clear(); value.locked.forEach { if (!locked.contains(it)) locked.add(it) }
        customFolders.clear()
        value.customFolders.forEach { cf ->
            customFolders.add(CustomFolder(cf.id, cf.label, cf.description, Color(cf.colorLong)))
        }
    }
}
