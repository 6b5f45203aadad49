package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteLine
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every quote and invoice, in one folder per client (newest client activity first), and the +
 * button of the new-quote sheet. Edit on a pending quote opens the same sheet filled in.
 */
@Composable
fun AdminQuotesScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val quotes by viewModel.quotes.collectAsState()
    val services by viewModel.services.collectAsState()
    val settings = viewModel.adminSettings.collectAsState()
    val snackMsg = remember { mutableStateOf("") }
    val editingQuote = remember { mutableStateOf<Quote?>(null) }
    var showCreate by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }

    LaunchedEffect(snackMsg.value) {
        if (snackMsg.value.isNotBlank()) {
            snackbar.showSnackbar(snackMsg.value)
            snackMsg.value = ""
        }
    }

    // Invoices carry their quote's client name, so a quote and its invoices share a folder.
    val folders = quotes
        .groupBy { it.clientName.trim().ifBlank { "No client" } }
        .toList()
        .sortedByDescending { (_, list) -> list.maxOf { it.createdAt } }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        FlipportTopBar("Quotes", onBack)
        Box(Modifier.fillMaxSize()) {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (folders.isEmpty()) {
                    item { EmptyState(Icons.Default.Receipt, "No quotes yet", "Tap + to write the first quote") }
                }
                folders.forEach { (clientName, clientQuotes) ->
                    item(key = "folder_$clientName") {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                                .background(surface)
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(clientName, modifier = Modifier.weight(1f), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text("${clientQuotes.size}", color = inkMute, fontSize = 12.sp)
                        }
                    }
                    item(key = "quotes_$clientName") {
                        AdminQuotesItemContent(clientQuotes, context, viewModel, settings, snackMsg, editingQuote).invoke(this)
                    }
                }
                item { Spacer(Modifier.height(80.dp)) }
            }
            FloatingActionButton(
                onClick = { showCreate = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
                containerColor = orange,
                contentColor = Color.Black,
            ) { Icon(Icons.Default.Add, "New quote") }
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        }
    }

    val editing = editingQuote.value
    if (showCreate || editing != null) {
        QuoteSheet(
            existingQuote = editing,
            services = services,
            onDismiss = { showCreate = false; editingQuote.value = null },
            onSave = { quote ->
                if (editing != null) viewModel.updateQuote(quote) else viewModel.createQuote(quote)
                snackMsg.value = if (editing != null) "\u2705 Quote updated" else "\u2705 Quote created"
                showCreate = false
                editingQuote.value = null
            },
        )
    }
}

/** The bottom sheet holding the quote form, filled from existingQuote when editing. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuoteSheet(
    existingQuote: Quote?,
    services: List<Service>,
    onDismiss: () -> Unit,
    onSave: (Quote) -> Unit,
) {
    val key = existingQuote?.id
    val clientName = remember(key) { mutableStateOf(existingQuote?.clientName ?: "") }
    val clientEmail = remember(key) { mutableStateOf(existingQuote?.clientEmail ?: "") }
    // A new quote is valid for 14 days.
    val expires = remember(key) {
        mutableStateOf(
            existingQuote?.expires ?: SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                .format(Date(System.currentTimeMillis() + 14L * 24 * 60 * 60 * 1000))
        )
    }
    val estimatedDaysText = remember(key) { mutableStateOf(existingQuote?.estimatedDays?.takeIf { it > 0 }?.toString() ?: "") }
    val lines = remember(key) { mutableStateOf(existingQuote?.lines?.ifEmpty { null } ?: listOf(QuoteLine())) }
    val depositPercent = remember(key) { mutableStateOf(existingQuote?.depositPercent ?: 70) }
    val paymentMethod = remember(key) { mutableStateOf(existingQuote?.paymentMethod ?: "Mobile Money") }
    val total = lines.value.sumOf { it.total }
    // The quote is named after its items, e.g. "Logo Animation + Explainer".
    val title = lines.value.map { it.label.trim() }.filter { it.isNotBlank() }.joinToString(" + ").ifBlank { "Quotation" }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = surface,
        dragHandle = null,
    ) {
        CreateQuoteSheetContent(
            isEditing = existingQuote != null,
            total = total,
            clientName = clientName,
            clientEmail = clientEmail,
            expires = expires,
            estimatedDaysText = estimatedDaysText,
            lines = lines,
            services = services,
            depositPercent = depositPercent,
            paymentMethod = paymentMethod,
            onDismiss = onDismiss,
            existingQuote = existingQuote,
            title = title,
            onCreate = onSave,
            canCreate = clientName.value.isNotBlank() && total > 0,
        )
    }
}
