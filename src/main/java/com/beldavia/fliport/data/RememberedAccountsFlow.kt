/*
 * Exposes remembered accounts as a flow derived from a Preferences flow.
 */
package com.beldavia.fliport.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RememberedAccountsFlow(
    private val source: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<List<RememberedAccount>> {

    override suspend fun collect(collector: FlowCollector<List<RememberedAccount>>) {
        // Each collection subscribes to the source afresh, and every Preferences emission becomes
        // exactly one list emission.
        source.collect(RememberedAccountsCollector(collector, repository))
    }
}
