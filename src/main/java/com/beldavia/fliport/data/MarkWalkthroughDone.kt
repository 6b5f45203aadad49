package com.beldavia.fliport.data

internal suspend fun markWalkthroughDone(prefs: androidx.datastore.preferences.core.MutablePreferences) {
    // Stored as the text "true", not a boolean; readers compare strings.
    prefs[PreferencesRepository.WALKTHROUGH_DONE] = "true"
}
