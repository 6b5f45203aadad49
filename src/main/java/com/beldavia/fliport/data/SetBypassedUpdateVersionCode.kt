package com.beldavia.fliport.data

internal suspend fun setBypassedUpdateVersionCode(prefs: androidx.datastore.preferences.core.MutablePreferences, versionCode: Int) {
    // Overwrites any earlier bypassed code; only one version is remembered.
    prefs[PreferencesRepository.BYPASSED_UPDATE_VERSION_CODE] = versionCode
}
