/*
 * Forwards each preferences snapshot downstream as its stored folder-config JSON string.
 */
package com.beldavia.fliport.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class FolderConfigJsonCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Absent key yields an empty JSON object.
        collector.emit(value[PreferencesRepository.FOLDER_CONFIGS_JSON] ?: "{}")
    }
}
