package com.beldavia.fliport.data

import com.beldavia.fliport.model.AdminSettings

internal suspend fun saveSecretSettings(prefs: androidx.datastore.preferences.core.MutablePreferences, settings: AdminSettings) {
    // An empty field keeps the stored secret; a blank form never clears it.
    if (settings.adminPassword.isNotEmpty()) {
        prefs[PreferencesRepository.ADMIN_PASSWORD] = settings.adminPassword
    }
    if (settings.lencoSecretKey.isNotEmpty()) {
        prefs[PreferencesRepository.LENCO_SECRET_KEY] = settings.lencoSecretKey
    }
}
