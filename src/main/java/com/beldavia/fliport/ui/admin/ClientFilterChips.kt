package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.orangeDark

/** The first chip of a file grid's client filter row: selected while no client is chosen. */
@Composable
fun AllClientsFilterChip(filter: MutableState<String?>, modifier: Modifier = Modifier) {
    FilterChip(
        selected = filter.value == null,
        onClick = { filter.value = null },
        label = { Text("All clients") },
        modifier = modifier,
        colors = filterChipColors(),
    )
}

/** One client's chip. Tapping the chosen client again clears the filter. */
@Composable
fun ClientFilterChip(clientId: String, clientIdToName: Map<String, String>, filter: MutableState<String?>) {
    FilterChip(
        selected = filter.value == clientId,
        onClick = { filter.value = if (filter.value == clientId) null else clientId },
        // A client missing from the map shows its id.
        label = { Text(clientIdToName[clientId]?.takeIf { it.isNotBlank() } ?: clientId) },
        colors = filterChipColors(),
    )
}

/** The per-client chips of the filter row as `items` content, one chip per index of [clientIds]. */
fun ClientFilterChipItems(
    clientIds: List<String>,
    clientNames: Map<String, String>,
    filter: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    ClientFilterChip(clientIds[index], clientNames, filter)
}

@Composable
private fun filterChipColors() = FilterChipDefaults.filterChipColors(
    selectedContainerColor = orangeContainer,
    selectedLabelColor = orangeDark,
)
