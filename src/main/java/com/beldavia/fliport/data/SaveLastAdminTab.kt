package com.beldavia.fliport.data

internal suspend fun saveLastAdminTab(prefs: androidx.datastore.preferences.core.MutablePreferences, tab: String) {
    // Stored unchecked, so any string, even empty, replaces the previous tab.
    prefs[PreferencesRepository.LAST_ADMIN_TAB] = tab
}
