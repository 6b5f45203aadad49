/*
 * Shows the services from AdminViewModel as cards in a lazy list under a floating add button, and
 * opens one ServiceSheet, either blank for a new service or filled from a tapped card. The
 * showCreate and editing values decide which sheet opens, and dismissing clears both. ServiceSheet
 * keeps each form field in state keyed by the edited service's id and hands the holders to
 * CreateServiceSheetHandler, whose result is invoked inside the bottom sheet to draw the form.
 * Saving passes the built Service and an optional picked image Uri to upsertServiceWithImage, then
 * closes the sheet.
 */
package com.beldavia.fliport.ui.admin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DesignServices
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportListCard
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.upsertServiceWithImage

/**
 * The service catalogue clients pick from: every service with its rate and stages, the + button of
 * the new-service sheet, and a tap to edit or delete one.
 */
@Composable
fun AdminServicesScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // Each new list from the view model recomposes the screen; an empty list shows the EmptyState
    // item instead of cards.
    val services by viewModel.services.collectAsState()
    var showCreate by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Service?>(null) }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        FlipportTopBar("Services", onBack)
        Box(Modifier.fillMaxSize()) {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (services.isEmpty()) {
                    item { EmptyState(Icons.Default.DesignServices, "No services yet", "Tap + to add the first service") }
                }
                // Each card is keyed by id so it keeps its identity when the list changes; two
                // services sharing an id would make LazyColumn throw. The subtitle groups the
                // price and drops decimals, so 12500.0 reads 12,500. It counts stages from
                // taskTemplates when there are any, else from defaultTaskCount: no templates with
                // a default of 3 gives 3 stages.
                items(services, key = { it.id }) { svc ->
                    FlipportListCard(
                        title = svc.title,
                        subtitle = "K ${"%,.0f".format(svc.priceFrom)} / min · " +
                            "${svc.taskTemplates.size.takeIf { it > 0 } ?: svc.defaultTaskCount} stages",
                        badge = if (svc.contractEnabled) "Contract" else null,
                        badgeColor = orange,
                        icon = Icons.Default.DesignServices,
                        leadingAccent = orange,
                        onClick = { editing = svc },
                    )
                }
                // Leaves room at the end so the last card can scroll clear of the floating button.
                item { Spacer(Modifier.height(80.dp)) }
            }
            FloatingActionButton(
                onClick = { showCreate = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
                containerColor = orange,
                contentColor = Color.Black,
            ) { Icon(Icons.Default.Add, "New service") }
        }
    }

    // A local copy lets the null check smart-cast, which the delegated editing property cannot do,
    // and gives the lambdas below a fixed service.
    val existing = editing
    if (showCreate || existing != null) {
        // onDelete is null for a new service, so a delete action is handed over only when editing.
        ServiceSheet(
            existing = existing,
            onDismiss = { showCreate = false; editing = null },
            onSave = { service, imageUri -> viewModel.upsertServiceWithImage(service, imageUri) },
            onDelete = existing?.let { svc -> { viewModel.deleteService(svc.id) } },
        )
    }
}

/** The bottom sheet of one service, its fields filled from existing when editing. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ServiceSheet(
    existing: Service?,
    onDismiss: () -> Unit,
    onSave: (Service, Uri?) -> Unit,
    onDelete: (() -> Unit)?,
) {
    // Every field below is remembered under this id. Opening a different service, or a new one
    // with a null id, rebuilds them all, while recompositions for the same service keep the edits.
    val key = existing?.id
    // Stays null until an image is picked; the stored image reaches the form separately as
    // existingImageUrl.
    val imageUri = remember(key) { mutableStateOf<Uri?>(null) }
    // A cancelled pick returns null and keeps any image chosen earlier.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) imageUri.value = uri
    }
    val title = remember(key) { mutableStateOf(existing?.title ?: "") }
    val desc = remember(key) { mutableStateOf(existing?.description ?: "") }
    // A price of zero or less starts blank rather than 0; 1500.0 becomes 1500, with no grouping,
    // unlike the list subtitle.
    val priceFrom = remember(key) { mutableStateOf(existing?.priceFrom?.takeIf { it > 0 }?.let { "%.0f".format(it) } ?: "") }
    val durationMinutes = remember(key) { mutableStateOf(existing?.durationMinutes?.toString() ?: "") }
    // These are copies of the service's stage titles and their approval flags, so edits touch only
    // these lists until saved.
    val taskEdits = remember(key) { mutableStateListOf<String>().apply { addAll(existing?.taskTemplates.orEmpty()) } }
    val taskApprovalEdits = remember(key) { mutableStateListOf<Boolean>().apply { addAll(existing?.taskTemplatesNeedApproval.orEmpty()) } }
    val stagesExpanded = remember(key) { mutableStateOf(false) }
    // A new service starts at 3 stages; the value is held as text for the field.
    val defaultTaskCount = remember(key) { mutableStateOf((existing?.defaultTaskCount ?: 3).toString()) }
    val editingIndex = remember(key) { mutableStateOf<Int?>(null) }
    val editingText = remember(key) { mutableStateOf("") }
    val newStageText = remember(key) { mutableStateOf("") }
    val contractEnabled = remember(key) { mutableStateOf(existing?.contractEnabled ?: false) }
    // The template is loaded only when the contract is on, so a stored template on a disabled
    // contract starts blank. The check against true also smart-casts existing to non-null.
    val contractTemplate = remember(key) { mutableStateOf(if (existing?.contractEnabled == true) existing.contractTemplate else "") }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = surface,
        dragHandle = null,
    ) {
        // Gets the state holders rather than their values, so it reads and writes the fields
        // directly, and its result is invoked at once. canCreate is false for a blank or
        // whitespace-only title, and onCreate saves before closing the sheet.
        CreateServiceSheetHandler(
            isEdit = existing != null,
            onDismiss = onDismiss,
            imagePicker = imagePicker,
            existingImageUrl = existing?.imageUrl ?: "",
            imageUri = imageUri,
            title = title,
            desc = desc,
            priceFrom = priceFrom,
            durationMinutes = durationMinutes,
            taskEdits = taskEdits,
            taskApprovalEdits = taskApprovalEdits,
            stagesExpanded = stagesExpanded,
            defaultTaskCount = defaultTaskCount,
            editingIndex = editingIndex,
            editingText = editingText,
            newStageText = newStageText,
            contractEnabled = contractEnabled,
            contractTemplate = contractTemplate,
            onDelete = onDelete,
            canCreate = title.value.isNotBlank(),
            saving = false,
            onCreate = { service, uri -> onSave(service, uri); onDismiss() },
            existing = existing,
        )()
    }
}
