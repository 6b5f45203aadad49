package com.beldavia.fliport.data

import androidx.datastore.preferences.core.Preferences

import com.beldavia.fliport.model.AdminSettings

import kotlinx.coroutines.flow.FlowCollector

class PreferencesRepositorySpecialMapCollector<T>(
    val downstream: FlowCollector<AdminSettings>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values that are not Preferences throw here.
        val prefs = value as Preferences
        // Missing credentials become an empty string; a null extracted id becomes the placeholder.
        downstream.emit(
            AdminSettings(
                driveRootFolderId = extractDriveFolderId(prefs[PreferencesRepository.DRIVE_FOLDER_ID]) ?: "YOUR_DRIVE_FOLDER_ID",
                driveCredentialsJson = prefs[PreferencesRepository.DRIVE_CREDENTIALS] ?: ""
            )
        )
    }
}
