package com.beldavia.fliport.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the view-as name on every preferences update, repeated values included.
 */
internal class ViewAsClientNameOrEmptyFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ViewAsClientNameOrEmptyCollector(collector))
    }
}
