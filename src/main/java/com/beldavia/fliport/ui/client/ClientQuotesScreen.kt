/*
 * Two client screens. The first lists quotes and invoices, narrowed to the selected project's
 * source quote when there is one, with the live balance as a next-invoice card. The second lists
 * the studio's services with a request-a-quote dialog. The quote rows wire View, Download and Pay
 * to GenerateViewAction, GenerateInvoiceAction and InitiatePaymentAction. A PDF those actions put
 * in pdfViewerFile opens in PdfViewerSheet. In the services dialog, Send closes it and runs
 * runQuoteRequest, whose callback marks that service as requested.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.PdfViewerSheet
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.FIcons
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.viewmodel.ClientViewModel
import com.beldavia.fliport.viewmodel.runQuoteRequest
import java.io.File
import kotlinx.coroutines.launch

/**
 * The client's quotes and invoices (of the selected project when it came from a quote), the
 * balance still due as the next invoice, and paying what is unpaid.
 */
@Composable
fun ClientQuotesScreen(viewModel: ClientViewModel, viewAsProjectId: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val quotes by viewModel.quotes.collectAsState()
    val user by viewModel.currentUser.collectAsState()
    val projects by viewModel.projects.collectAsState()
    // remember(viewModel) builds the flow once per view model instead of on every recomposition.
    // AdminSettings() stands in until the first value arrives.
    val adminSettings = remember(viewModel) { viewModel.firebase.adminSettingsFlow() }.collectAsState(AdminSettings())
    // This state and pdfViewerFile are handed to the view actions and NextInvoiceItem. Setting
    // pdfViewerFile opens the PDF sheet at the end of the screen.
    val pdfViewerTitle = remember { mutableStateOf("") }
    val pdfViewerFile = remember { mutableStateOf<File?>(null) }

    // Blank when no project has viewAsProjectId or when the matching project has no source quote
    // id; then every quote is shown.
    val sourceQuoteId = projects.firstOrNull { it.id == viewAsProjectId }?.sourceQuoteId.orEmpty()
    // Example: sourceQuoteId "q1" keeps quote q1 and every quote whose sourceQuoteId is "q1". If
    // none match, it falls back to all quotes instead of an empty list.
    val shown = if (sourceQuoteId.isBlank()) quotes
        else quotes.filter { it.id == sourceQuoteId || it.sourceQuoteId == sourceQuoteId }.ifEmpty { quotes }
    // Anything whose type is not exactly "invoice" counts as a quotation. Quotations of 500 and
    // 300 plus an invoice of 500 give a totalQuoted of 800.
    val quotations = shown.filter { it.type != "invoice" }
    val totalQuoted = quotations.sumOf { it.amount }
    // Paid and remaining come from the user record, not from the quotes. With no user loaded both
    // are 0, and the next-invoice card stays hidden.
    val liveAmountPaid = user?.amountPaid ?: 0.0
    val liveAmountRemaining = user?.amountRemaining ?: 0.0

    Scaffold(topBar = { FlipportTopBar("Quotes & invoices", onBack) }, containerColor = pageBg) { pad ->
        LazyColumn(Modifier.padding(pad), contentPadding = PaddingValues(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (liveAmountRemaining > 0.0) {
                item {
                    // NextInvoiceItem returns a composable lambda, which is invoked here with the
                    // item scope.
                    NextInvoiceItem(
                        quotations, liveAmountRemaining, totalQuoted, liveAmountPaid, ctx, adminSettings, pdfViewerTitle, pdfViewerFile,
                    )(this)
                }
            }
            // Shows an empty state when filtering leaves nothing; items() then adds no rows.
            if (shown.isEmpty()) item { EmptyState(FIcons.Projects, "No quotes yet", "Quotes and invoices from the studio appear here.") }
            // Keyed by quote id, so row state follows its quote when the list changes.
            items(shown, key = { it.id }) { q ->
                Column(Modifier.padding(horizontal = 16.dp)) {
                    SectionCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(q.title.ifBlank { "Quote" }, color = ink, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                                // The type label, plus " · " and the issued text only when issued
                                // is non-blank; for example, "Invoice" alone when it is blank.
                                Text(
                                    (if (q.type == "invoice") "Invoice" else "Quotation") + if (q.issued.isNotBlank()) " · ${q.issued}" else "",
                                    color = inkDim, fontSize = 12.sp,
                                )
                            }
                            // The label is the enum name in sentence case, so AWAITING reads
                            // "Awaiting". The tone's when has no else, so a new QuoteStatus will
                            // not compile until it has a tone.
                            StatusChip(
                                q.status.name.lowercase().replaceFirstChar { it.uppercase() },
                                when (q.status) {
                                    QuoteStatus.PAID -> ChipTone.SUCCESS
                                    QuoteStatus.DECLINED -> ChipTone.ERROR
                                    QuoteStatus.ACCEPTED -> ChipTone.ACCENT
                                    QuoteStatus.AWAITING -> ChipTone.WARNING
                                },
                            )
                        }
                        Text("K${"%,.2f".format(q.amount)}", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // View and Download also get the live remaining balance and admin
                            // settings along with the quote.
                            TextButton(onClick = GenerateViewAction(ctx, q, liveAmountRemaining, adminSettings, pdfViewerTitle, pdfViewerFile)) { Text("View", color = orange) }
                            TextButton(onClick = GenerateInvoiceAction(ctx, q, liveAmountRemaining, adminSettings)) { Text("Download", color = orange) }
                            // Pay appears only for AWAITING or ACCEPTED quotes, never for PAID or
                            // DECLINED.
                            if (q.status == QuoteStatus.AWAITING || q.status == QuoteStatus.ACCEPTED) {
                                Button(
                                    onClick = InitiatePaymentAction(viewModel, q),
                                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                                ) { Text("Pay") }
                            }
                        }
                    }
                }
            }
        }
    }

    // The FileItem uses the file's name as its id. A blank title falls back to the file name.
    pdfViewerFile.value?.let { file ->
        PdfViewerSheet(
            item = FileItem(id = file.name, name = pdfViewerTitle.value.ifBlank { file.name }, ext = "pdf"),
            file = file,
            onClose = { pdfViewerFile.value = null },
        )
    }
}

/** The studio's services; the client asks for a quote on one. */
@Composable
fun ClientServicesScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember(viewModel) subscribes once per view model; the list is empty until the first value
    // arrives.
    val services by remember(viewModel) { viewModel.firebase.observeServices() }.collectAsState(emptyList())
    val user by viewModel.currentUser.collectAsState()
    var requestFor by remember { mutableStateOf<Service?>(null) }
    // Holds a single id, so a later request moves "Request sent" to the newer service and the
    // earlier row shows its button again. It is set only by the callback passed to
    // runQuoteRequest.
    var sentFor by remember { mutableStateOf<String?>(null) }

    Scaffold(topBar = { FlipportTopBar("Services", onBack) }, containerColor = pageBg) { pad ->
        LazyColumn(Modifier.padding(pad), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Inactive services are hidden, and the empty state counts only active ones.
            val active = services.filter { it.active }
            if (active.isEmpty()) item { EmptyState(FIcons.Projects, "No services listed yet") }
            items(active, key = { it.id }) { s ->
                SectionCard {
                    Text(s.title, color = ink, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    if (s.description.isNotBlank()) Text(s.description, color = inkDim, fontSize = 12.sp, maxLines = 3)
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 6.dp)) {
                        Text("From K${"%,.2f".format(s.priceFrom)}", color = ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // Disabled while no user is loaded, because the request needs the client
                        // record.
                        if (sentFor == s.id) Text("Request sent ✓", color = orange, fontSize = 12.sp)
                        else TextButton(onClick = { requestFor = s }, enabled = user != null) { Text("Request a quote", color = orange) }
                    }
                }
            }
        }
    }

    requestFor?.let { service ->
        var minutes by remember(service.id) { mutableStateOf(service.durationMinutes.toString()) }
        var notes by remember(service.id) { mutableStateOf("") }
        // Send returns early with no user, which leaves the dialog open. Otherwise it closes the
        // dialog before the request runs, sends blank minutes as 0, and trims the notes.
        AlertDialog(
            onDismissRequest = { requestFor = null },
            title = { Text(service.title, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keeps only digits, so typing "1h30" leaves "130".
                    OutlinedTextField(minutes, { minutes = it.filter(Char::isDigit) }, label = { Text("Length in minutes") }, singleLine = true)
                    OutlinedTextField(notes, { notes = it }, label = { Text("Notes for the studio") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val client = user ?: return@TextButton
                    requestFor = null
                    scope.launch { viewModel.runQuoteRequest(minutes.toIntOrNull() ?: 0, service, client, notes.trim()) { sentFor = service.id } }
                }) { Text("Send request") }
            },
            dismissButton = { TextButton(onClick = { requestFor = null }) { Text("Cancel") } },
        )
    }
}
