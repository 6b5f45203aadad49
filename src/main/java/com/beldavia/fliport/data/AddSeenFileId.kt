/*
 * Adds a file id to the non-admin seen-file set.
 */
package com.beldavia.fliport.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.addSeenFileId(id: String) {
    // Absent set starts empty; set semantics ignore duplicates.
    this[PreferencesRepository.SEEN_FILE_IDS] = (this[PreferencesRepository.SEEN_FILE_IDS] ?: emptySet()) + id
}
