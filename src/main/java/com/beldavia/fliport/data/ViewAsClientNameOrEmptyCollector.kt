package com.beldavia.fliport.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ViewAsClientNameOrEmptyCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset name is emitted as an empty string, never as null.
        collector.emit(value[PreferencesRepository.VIEW_AS_CLIENT_NAME] ?: "")
    }
}
