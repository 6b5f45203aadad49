/*
 * Renders the scrolling body of a form for creating or editing a Service. Every field value lives
 * in MutableState or SnapshotStateList objects owned by the caller, so the caller reads the edited
 * values when saving. This composable only writes into that state. It never builds a Service
 * itself: the create button passes the `existing` service and the current image URI to onCreate.
 * Stage editing is handed to StageListContent and contract text editing to ContractTemplateEditor,
 * and both receive the same shared state objects. The layout has a fixed header, a weighted
 * scrolling middle, and a footer that stays outside the scroll.
 */
package com.beldavia.fliport.ui.admin

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.ui.auth.fieldColors
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.surfaceAlt

// Body of the create/edit service sheet: header, photo picker, text fields,
// stages and contract cards, the price preview and the footer buttons.
@Composable
internal fun ServiceSheetContent(
    isEdit: Boolean,
    onDismiss: () -> Unit,
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    imageUri: MutableState<Uri?>,
    existingImageUrl: String,
    titleState: MutableState<String>,
    descState: MutableState<String>,
    priceFromState: MutableState<String>,
    durationState: MutableState<String>,
    taskEdits: SnapshotStateList<String>,
    taskApprovalEdits: SnapshotStateList<Boolean>,
    stagesExpanded: MutableState<Boolean>,
    onToggleStages: () -> Unit,
    defaultTaskCount: MutableState<String>,
    editingIndex: MutableState<Int?>,
    editingText: MutableState<String>,
    newStageText: MutableState<String>,
    contractEnabled: MutableState<Boolean>,
    contractTemplate: MutableState<String>,
    onDelete: (() -> Unit)?,
    canCreate: Boolean,
    saving: Boolean,
    onCreate: (Service?, Uri?) -> Unit,
    existing: Service?
) {
    // The outer Column stacks the handle and title, a divider, the scrollable form, another
    // divider and the footer, in that order. Only the middle part scrolls, so the title and the
    // action buttons stay in place.
    Column {
        // Centres a small decorative handle bar at the top of the sheet; it has no click or drag
        // handling of its own.
        Box(Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) {
            Box(Modifier.width(40.dp).height(4.dp).background(border, RoundedCornerShape(2.dp)))
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title depends only on isEdit, not on whether `existing` is null.
            Text(
                if (isEdit) "Edit Service" else "New Service",
                color = ink, fontSize = 20.sp, fontWeight = FontWeight.Black
            )
            // Closing only invokes onDismiss and resets none of the passed-in states, so whatever
            // was typed stays in the caller's state until the caller clears it.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = "Close", tint = ink)
            }
        }
        // Divider between the fixed header and the scrolling form.
        HorizontalDivider(color = border)
        // weight(1f, fill = false) lets this section be as short as its content but never taller
        // than the height left between header and footer, so the footer stays on screen.
        // verticalScroll works within that bound. Because padding comes after the scroll modifier,
        // the padding scrolls with the content.
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // cover photo picker — shows selected/existing image, or upload prompt
            val hasPhoto = imageUri.value != null || existingImageUrl.isNotBlank()
            Box(
                Modifier
                    .fillMaxWidth().height(160.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(surfaceAlt)
                    .border(1.dp, border, RoundedCornerShape(16.dp))
                    .clickable { imagePicker.launch("image/*") },
                contentAlignment = Alignment.Center
            ) {
                // hasPhoto is true when a new URI has been picked or a non-blank stored URL
                // exists; otherwise the upload placeholder is shown.
                if (hasPhoto) {
                    // A freshly picked URI takes precedence over the stored URL through the elvis
                    // operator. For example, when editing a service that has a stored URL and then
                    // picking a new image, the new image is shown.
                    AsyncImage(
                        model = imageUri.value ?: existingImageUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp))
                    )
                    // "change" overlay
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(
                                Color.Black.copy(alpha = 0.35f),
                                RoundedCornerShape(16.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // A white icon and label are drawn over a 35% black scrim so they stay
                        // readable on any photo.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Filled.Edit, null,
                                modifier = Modifier.size(22.dp),
                                tint = Color.White
                            )
                            Text(
                                "Change photo",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                } else {
                    // Placeholder shown when there is neither a picked URI nor a stored URL.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Icon(
                            Icons.Filled.AddPhotoAlternate, null,
                            modifier = Modifier.size(32.dp), tint = inkMute
                        )
                        Text("Tap to add thumbnail", color = inkMute, fontSize = 13.sp)
                        Text(
                            "Recommended: 600 × 400",
                            color = inkMute, fontSize = 11.sp
                        )
                    }
                }
            }

            // The colours come from the auth package's fieldColors and are computed once per
            // composition. One colour set and one shape are then shared by every text field in the
            // form.
            val fc = fieldColors()
            val fieldShape = RoundedCornerShape(12.dp)
            // The title is stored exactly as typed, with no trimming; any validation behind
            // canCreate happens outside this composable.
            OutlinedTextField(
                value = titleState.value, onValueChange = { titleState.value = it },
                label = { Text("Service title") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(), shape = fieldShape, colors = fc
            )
            // maxLines = 3 caps the field's visible height, not the text length; longer
            // descriptions scroll inside the field.
            OutlinedTextField(
                value = descState.value, onValueChange = { descState.value = it },
                label = { Text("Description") }, singleLine = false, maxLines = 3,
                modifier = Modifier.fillMaxWidth(), shape = fieldShape, colors = fc
            )
            // The price and duration fields each use weight(1f), so they split the row width
            // equally.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    value = priceFromState.value, onValueChange = { priceFromState.value = it },
                    label = { Text("Price per min (ZMW)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.weight(1f), shape = fieldShape, colors = fc
                )
                // Every non-digit character is stripped before storing, so a paste of "1a5"
                // becomes "15". After this filter, toIntOrNull can fail only on an empty string or
                // on a digit run too large for Int.
                OutlinedTextField(
                    value = durationState.value, onValueChange = { durationState.value = it.filter { c -> c.isDigit() } },
                    label = { Text("Default duration (min)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f), shape = fieldShape, colors = fc
                )
            }

            // ── Project Stages (collapsible accordion) ─────────────────────────
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, border, RoundedCornerShape(12.dp))
                    .background(surfaceAlt)
            ) {
                // Accordion header — always visible
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onToggleStages() }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The header shows the section name and a stage-count summary.
                    Column {
                        Text(
                            "Project Stages",
                            color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                        )
                        // Pluralisation examples: zero stages gives "No stages — tap to add", one
                        // gives "1 stage", and three gives "3 stages".
                        Text(
                            if (taskEdits.isEmpty()) "No stages — tap to add"
                            else "${taskEdits.size} stage${if (taskEdits.size == 1) "" else "s"}",
                            color = inkMute, fontSize = 11.sp
                        )
                    }
                    // The chevron only mirrors stagesExpanded. Toggling goes through
                    // onToggleStages, and this composable never writes stagesExpanded itself.
                    Icon(
                        if (stagesExpanded.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        contentDescription = null,
                        tint = inkMute
                    )
                }

                // Expanded content
                AnimatedVisibility(visible = stagesExpanded.value) {
                    // StageListContent receives the caller-owned lists and editing state.
                    // AnimatedVisibility drops the content after the collapse animation, so
                    // anything StageListContent remembers internally is lost on collapse, while
                    // the passed-in state survives.
                    StageListContent(
                        taskEdits = taskEdits,
                        editingIndex = editingIndex,
                        editingText = editingText,
                        taskApprovalEdits = taskApprovalEdits,
                        defaultTaskCount = defaultTaskCount,
                        newStageText = newStageText
                    )
                }
            }

            // ── Contract toggle section ────────────────────────────────────────
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .then(
                        if (contractEnabled.value) Modifier
                            .border(1.dp, orange, RoundedCornerShape(12.dp))
                            .background(orangeContainer.copy(alpha = 0.45f))
                        else Modifier
                            .border(1.dp, border, RoundedCornerShape(12.dp))
                            .background(surfaceAlt)
                    )
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Header row holding the contract label and the on/off switch.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column all the width the Switch doesn't need, so a
                    // long subtitle wraps instead of pushing the Switch off the row.
                    Column(Modifier.weight(1f)) {
                        // The card's border and background switch between the orange and neutral
                        // styles through the .then(...) branch above, keyed on contractEnabled.
                        Text("Service Contract", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            if (contractEnabled.value) "Clients must accept this contract during signup"
                            else "Disabled for this service",
                            color = inkMute, fontSize = 11.sp
                        )
                    }
                    // Turning the contract on sets the flag first and then fills in a default
                    // template, but only when the current template is blank; whitespace-only text
                    // counts as blank. Turning it off leaves the template untouched, so switching
                    // it back on restores earlier edits instead of the default.
                    Switch(
                        checked = contractEnabled.value,
                        onCheckedChange = { enabled ->
                            contractEnabled.value = enabled
                            if (enabled && contractTemplate.value.isBlank()) {
                                // The default agreement contains {{NAME}}-style placeholders such
                                // as CLIENT_NAME, TOTAL_AMOUNT and TASK_COUNT, which are left
                                // unreplaced here. The body lines start at column 0, so trimIndent
                                // removes no indentation from them; it only drops the blank first
                                // line and the whitespace-only closing line.
                                contractTemplate.value = """
SERVICE AGREEMENT — NORTHWIND MOTION WORKS

This Service Agreement ("Agreement") is entered into on {{AGREEMENT_DATE}} between Northwind Motion Works ("Studio") and {{CLIENT_NAME}} ("Client").

1. SCOPE OF SERVICES
The Studio agrees to provide {{SERVICE_TYPE}} services as outlined in Quotation #{{QUOTE_ID}}. All deliverables will be as described in the attached quotation.

2. PAYMENT TERMS
The total project fee is {{TOTAL_AMOUNT}}. {{PAYMENT_STATUS}}

3. INTELLECTUAL PROPERTY
Ownership of final animation deliverables transfers to the Client upon receipt of full payment. The Studio retains the right to showcase work in its portfolio unless otherwise agreed in writing.

4. PROJECT STAGES
This project is structured across {{TASK_COUNT}} workflow stages. Each stage requires client review and sign-off before the next stage begins. Change requests that fall outside the agreed scope will be quoted separately.

5. DELIVERY FORMATS
Final animation files will be delivered in {{DELIVERY_FORMAT}}. Estimated delivery timeline is {{DELIVERY_TIMELINE}}.

6. CONFIDENTIALITY
Both parties agree to keep proprietary business information, project details, and financial terms strictly confidential.

7. TERMINATION
Either party may terminate the agreement with 14 days' written notice. Work completed up to the termination date will be invoiced accordingly.

8. LIMITATION OF LIABILITY
The Studio's liability is limited to the total fees paid for the specific project in question — {{TOTAL_AMOUNT}}.

9. GOVERNING LAW
This Agreement is governed by the laws of the Republic of Zambia.

By agreeing, {{CLIENT_NAME}} confirms they have read and agree to these terms.

Client: {{CLIENT_NAME}} — agreed digitally on {{AGREEMENT_DATE}}
Studio: Northwind Motion Works
                                """.trimIndent()
                            }
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = orange,
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = border
                        )
                    )
                }

                // The editor is shown only while the contract is enabled. A new
                // ContractTemplateEditor is constructed on each recomposition, and its Content
                // member is called with that instance as receiver, bound to the same
                // contractTemplate state.
                AnimatedVisibility(visible = contractEnabled.value) {
                    with(ContractTemplateEditor(contractTemplate = contractTemplate)) { Content() }
                }
            }

            // estimated total preview
            val previewRate = priceFromState.value.toDoubleOrNull() ?: 0.0
            // A blank duration falls back to 1 minute, so entering only a rate of 150 previews "K
            // 150 × 1 min = K 150".
            val previewMins = durationState.value.toIntOrNull() ?: 1
            // Example: a price of "150" with a duration of "30" gives 4500.0, shown as "K 150 × 30
            // min" and "= K 4,500". The rate is printed with no decimals, but the total uses the
            // unrounded rate, and the grouping separator follows the default locale.
            val estimated = previewRate * previewMins
            // The preview is hidden whenever the product is not positive. That covers a blank or
            // unparseable price (rate 0.0), a duration of "0", and a negative rate.
            if (estimated > 0) {
                Row(
                    Modifier
                        .fillMaxWidth().background(orangeContainer, RoundedCornerShape(10.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "K ${"%,.0f".format(previewRate)} × $previewMins min",
                        color = orange,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        "= K ${"%,.0f".format(estimated)}",
                        color = orange,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Adds a little extra space below the last card inside the scrolling area.
            Spacer(Modifier.height(4.dp))
        }
        // Divider separating the scrolling form from the footer, which is outside the scroll.
        HorizontalDivider(color = border)
        // sticky footer — delete, cancel + create
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Delete button with a confirmation step
            if (onDelete != null) {
                // The confirmation flag is remembered inside the onDelete branch. If onDelete
                // becomes null, or the sheet leaves composition, the flag is discarded and starts
                // as false the next time.
                var confirmDelete by remember { mutableStateOf(false) }
                // Deleting takes two taps: the first swaps the single delete button for a
                // Cancel/Delete pair, and Cancel reverts to the single button.
                if (confirmDelete) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(
                            onClick = { confirmDelete = false },
                            modifier = Modifier.weight(1f).height(52.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = ink)
                        ) { Text("Cancel") }
                        // onDelete runs first and onDismiss right after in the same click. The
                        // sheet closes regardless of how the deletion turns out, because onDelete
                        // returns nothing to check.
                        Button(
                            onClick = { onDelete(); onDismiss() },
                            modifier = Modifier.weight(1f).height(52.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = error,
                                contentColor = Color.White
                            ),
                            elevation = ButtonDefaults.buttonElevation(0.dp)
                        ) { Text("Delete") }
                    }
                } else {
                    // This button deletes nothing; it only switches the footer into the
                    // confirmation state.
                    OutlinedButton(
                        onClick = { confirmDelete = true },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = error),
                        border = BorderStroke(1.dp, error.copy(alpha = 0.5f))
                    ) { Text("Delete service") }
                }
            }
            // Main action row: Cancel takes one share of the width and the create/update button
            // takes two.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Cancel behaves the same as the header close button and only calls onDismiss.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = ink)
                ) { Text("Cancel") }
                // onCreate receives `existing` (null when creating) and imageUri.value, which is
                // null when no new image was picked, even if existingImageUrl is set. This lets
                // the caller tell "keep the old photo" apart from "replace it". The button is
                // disabled while saving, which blocks repeat submissions.
                Button(
                    onClick = {
                        onCreate(existing, imageUri.value) },
                    modifier = Modifier.weight(2f).height(52.dp),
                    enabled = canCreate && !saving,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = orange,
                        contentColor = Color.Black,
                        disabledContainerColor = orange.copy(alpha = 0.4f),
                        disabledContentColor = Color.Black.copy(alpha = 0.5f)
                    ),
                    elevation = ButtonDefaults.buttonElevation(0.dp)
                ) {
                    // While saving, a small spinner replaces the label; the button is disabled
                    // during that time, so the spinner appears on top of the disabled colours.
                    if (saving) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = Color.Black
                        )
                    } else {
                        // The label follows isEdit, matching the header title.
                        Text(
                            if (isEdit) "Update Service" else "Create Service",
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.5.sp
                        )
                    }
                }
            }
        }
    }
}
