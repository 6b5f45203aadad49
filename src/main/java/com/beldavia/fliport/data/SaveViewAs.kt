package com.beldavia.fliport.data

internal suspend fun saveViewAs(prefs: androidx.datastore.preferences.core.MutablePreferences, clientId: String, clientName: String) {
    // Id and name are set together on the same prefs, keeping them paired.
    prefs[PreferencesRepository.VIEW_AS_CLIENT_ID] = clientId
    prefs[PreferencesRepository.VIEW_AS_CLIENT_NAME] = clientName
}
