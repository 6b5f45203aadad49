/*
 * Turns each Preferences snapshot into a remembered-accounts list and passes it to the wrapped
 * downstream collector.
 */
package com.beldavia.fliport.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RememberedAccountsCollector(
    private val collector: FlowCollector<List<RememberedAccount>>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key falls back to the literal "[]" before parsing, so the downstream collector
        // still gets an emission.
        collector.emit(
            repository.parseRememberedAccounts(
                value[PreferencesRepository.REMEMBERED_ACCOUNTS_JSON] ?: "[]"
            )
        )
    }
}
