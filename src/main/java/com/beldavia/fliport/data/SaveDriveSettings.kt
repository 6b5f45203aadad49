package com.beldavia.fliport.data

import com.beldavia.fliport.model.AdminSettings

internal suspend fun saveDriveSettings(prefs: androidx.datastore.preferences.core.MutablePreferences, settings: AdminSettings) {
    // Falls back to the raw value when extraction returns null.
    prefs[PreferencesRepository.DRIVE_FOLDER_ID] = extractDriveFolderId(settings.driveRootFolderId) ?: settings.driveRootFolderId
    prefs[PreferencesRepository.DRIVE_CREDENTIALS] = settings.driveCredentialsJson
}
