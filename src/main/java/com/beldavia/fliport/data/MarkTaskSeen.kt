package com.beldavia.fliport.data

/**
 * A missing key starts empty; re-adding a seen id changes nothing.
 */
internal suspend fun markTaskSeen(prefs: androidx.datastore.preferences.core.MutablePreferences, id: String) {
    prefs[PreferencesRepository.SEEN_TASK_IDS] = (prefs[PreferencesRepository.SEEN_TASK_IDS] ?: emptySet()) + id
}
