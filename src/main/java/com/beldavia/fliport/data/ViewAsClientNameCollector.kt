/*
 * Forwards each preferences snapshot downstream as its stored view-as client name.
 */
package com.beldavia.fliport.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ViewAsClientNameCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An unset name is emitted as null.
        collector.emit(value[PreferencesRepository.VIEW_AS_CLIENT_NAME])
    }
}
