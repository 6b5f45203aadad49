/*
 * Saves the admin's chosen view-as client id and name through the preferences repository.
 */
package com.beldavia.fliport

import com.beldavia.fliport.data.PreferencesRepository

suspend fun enterClientViewAs(prefsRepo: PreferencesRepository, clientId: String, clientName: String) {
    prefsRepo.saveViewAs(clientId, clientName)
}
