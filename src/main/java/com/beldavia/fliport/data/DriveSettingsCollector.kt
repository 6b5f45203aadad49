/*
 * Turns each Preferences snapshot into an AdminSettings that holds the Drive root folder id and
 * the credentials, so it can sit as the collector between a DataStore flow and an AdminSettings
 * flow.
 */
package com.beldavia.fliport.data

import androidx.datastore.preferences.core.Preferences

import com.beldavia.fliport.model.AdminSettings

import kotlinx.coroutines.flow.FlowCollector

class DriveSettingsCollector(
    val downstream: FlowCollector<AdminSettings>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing credentials become an empty string; a null extracted id becomes the placeholder.
        downstream.emit(
            AdminSettings(
                driveRootFolderId = extractDriveFolderId(value[PreferencesRepository.DRIVE_FOLDER_ID]) ?: "YOUR_DRIVE_FOLDER_ID",
                driveCredentialsJson = value[PreferencesRepository.DRIVE_CREDENTIALS] ?: ""
            )
        )
    }
}
