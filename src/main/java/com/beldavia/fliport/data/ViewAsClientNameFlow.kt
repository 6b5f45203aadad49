/*
 * Exposes a preferences flow as nullable view-as client names, one per upstream snapshot.
 */
package com.beldavia.fliport.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ViewAsClientNameFlow(
    private val source: Flow<Preferences>
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every collect starts its own upstream collection.
        source.collect(ViewAsClientNameCollector(collector))
    }
}
