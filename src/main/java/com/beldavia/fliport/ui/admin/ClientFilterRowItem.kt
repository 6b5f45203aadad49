/*
 * Builds a horizontal row of client filter chips inside a lazy list item from the client ids on
 * the current files. Content reads the files state, collects the distinct non-blank client ids,
 * and lays out a row only when there are at least two. The row holds an AllClientsFilterChip
 * followed by one chip per client id, and every chip receives the same fileClientFilter state.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.beldavia.fliport.model.FileItem

internal class ClientFilterRowItem(
    private val clientIdToName: Map<String, String>,
    private val files: State<List<FileItem>>,
    private val fileClientFilter: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Blank ids are dropped and duplicates are removed in first-seen order, so ids a, blank,
        // b, a give [a, b].
        val uniqueClientIds = files.value.mapNotNull { it.clientId.takeIf { id -> id.isNotBlank() } }.distinct()
        // The client filter row is only shown when files come from more than one client
        if (uniqueClientIds.size > 1) {
            LazyRow(
                contentPadding = PaddingValues(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                clientFilterRowContent(uniqueClientIds, fileClientFilter, clientIdToName, this)
            }
        }
    }

    private fun clientFilterRowContent(
        uniqueClientIds: List<String>,
        fileClientFilter: MutableState<String?>,
        clientIdToName: Map<String, String>,
        lazyRow: LazyListScope
    ) {
        lazyRow.item { AllClientsFilterChip(fileClientFilter) }
        // With a null key, Compose keys each chip by its position, so the chips follow the order
        // of uniqueClientIds.
        lazyRow.items(
            count = uniqueClientIds.size,
            key = null,
            contentType = ItemContentTypeAtIndex(NullContentType, uniqueClientIds),
            itemContent = ClientFilterChipItems(uniqueClientIds, clientIdToName, fileClientFilter)
        )
    }
}
