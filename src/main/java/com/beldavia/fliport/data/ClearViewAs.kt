/*
 * Drops both stored view-as values, id and name, together.
 */
package com.beldavia.fliport.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.clearViewAs() {
    remove(PreferencesRepository.VIEW_AS_CLIENT_ID)
    remove(PreferencesRepository.VIEW_AS_CLIENT_NAME)
}
