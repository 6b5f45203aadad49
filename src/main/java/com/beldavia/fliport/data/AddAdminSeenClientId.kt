/*
 * Adds a client id to the admin-seen set.
 */
package com.beldavia.fliport.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.addAdminSeenClientId(id: String) {
    // Missing set starts empty; duplicate ids leave it unchanged.
    this[PreferencesRepository.ADMIN_SEEN_CLIENT_IDS] = (this[PreferencesRepository.ADMIN_SEEN_CLIENT_IDS] ?: emptySet()) + id
}
