/*
 * Exposes a preferences flow as folder-config JSON strings, one per upstream snapshot.
 */
package com.beldavia.fliport.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FolderConfigJsonFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Every collect starts its own upstream collection.
        upstream.collect(FolderConfigJsonCollector(collector))
    }
}
