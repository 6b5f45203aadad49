/*
 * Draws the two steps of a project-creation form: step 1 collects title, due date, client,
 * optional service and status, and any other step number collects invoice amounts, payment method,
 * delivery date and notes. All input lives in MutableState handles passed in at construction, so
 * each widget reads its state and writes back through its callbacks instead of keeping its own.
 * Each dropdown pairs a read-only text field with an expanded flag that opening, picking and
 * dismissing toggle, while the date fields only set a flag and draw no picker here. The balance
 * preview shows totalDouble and remaining as given and does not derive them from the invoice text.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.PAYMENT_METHODS
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.model.ServicePaymentType
import com.beldavia.fliport.model.paymentMethodLabel
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.orangeDark
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.success

/**
 * Constructor parameters split into two kinds: MutableState handles, which the UI callbacks write
 * so the owner sees every edit, and plain values (services, clients, projectDueLabel, totalDouble,
 * remaining, onCreateWithService) that are fixed for this instance and change on screen only when
 * a new instance is built with new values.
 */
internal class CreateProjectStepContent(
    private val services: List<Service>,
    private val onCreateWithService: ((Project, Service, Double, Double, String, String, String) -> Unit)?,
    private val title: MutableState<String>,
    private val projectDueLabel: String,
    private val showProjectDuePicker: MutableState<Boolean>,
    private val clientExpanded: MutableState<Boolean>,
    private val selectedClientName: MutableState<String>,
    private val clients: List<AppUser>,
    private val selectedClientId: MutableState<String>,
    private val serviceExpanded: MutableState<Boolean>,
    private val selectedService: MutableState<Service?>,
    private val statusExpanded: MutableState<Boolean>,
    private val status: MutableState<ProjectStatus>,
    private val totalDouble: Double,
    private val remaining: Double,
    private val invoiceTotal: MutableState<String>,
    private val invoicePaid: MutableState<String>,
    private val methodExpanded: MutableState<Boolean>,
    private val invoiceMethod: MutableState<String>,
    private val invoiceDelivery: MutableState<String>,
    private val showDeliveryPicker: MutableState<Boolean>,
    private val invoiceNotes: MutableState<String>,
) {
    /**
     * The opt-in is needed because ExposedDropdownMenuBox and its menu are experimental in
     * Material 3; as an operator invoke, an instance is called like a function, content(scope,
     * step).
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
operator fun invoke(
animatedContentScope: AnimatedContentScope,
currentStep: Int,
) {
            // Step 1 holds the project details; any other step holds the invoice
            if (currentStep == 1) {
                // Both branches use the same 12 dp vertical spacing and start alignment, so
                // switching steps keeps the form's rhythm.
                Column(
                    verticalArrangement   = Arrangement.spacedBy(12.dp),
                    horizontalAlignment   = Alignment.Start,
                ) {
                    // The title is the only free-text field in step 1; every keystroke goes
                    // straight into the shared title state.
                    FlipportTextField(
                        value         = title.value,
                        onValueChange = { title.value = it },
                        label         = "Project title",
                    )

            // Project Due Date picker
            Box(contentAlignment = Alignment.TopStart) {
                // The field is read-only with an empty onValueChange, so the text shown is always
                // projectDueLabel as passed in, never typed input.
                OutlinedTextField(
                    value         = projectDueLabel,
                    onValueChange = {},
                    readOnly      = true,
                    modifier      = Modifier.fillMaxWidth(),
                    trailingIcon  = { Icon(Icons.Default.CalendarMonth, null, tint = orange, modifier = Modifier.size(18.dp)) },
                    label         = { Text("Project Due Date (optional)", color = inkMute, fontSize = 13.sp) },
                    colors        = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ink, unfocusedTextColor = ink,
                        focusedBorderColor = orange, unfocusedBorderColor = border,
                    ),
                )
                // This transparent box is sized by matchParentSize to cover the text field
                // exactly, so a tap lands on the box, not the field, and only sets
                // showProjectDuePicker; indication = null turns off the ripple, and remember keeps
                // one interaction source across recompositions.
                Box(
                    modifier = Modifier.matchParentSize()
                        .background(Color.Transparent)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { showProjectDuePicker.value = true },
                )
            }

            // Tapping the anchor field passes the new expanded value to onExpandedChange, which
            // stores it, so the menu's visibility is driven solely by clientExpanded.
            ExposedDropdownMenuBox(
                expanded = clientExpanded.value,
                onExpandedChange = { clientExpanded.value = it },
            ) {
                // Shows the stored display name, not the id; the two are written together by the
                // menu items below, so they stay in step as long as nothing else writes one
                // without the other.
                OutlinedTextField(
                    value         = selectedClientName.value,
                    onValueChange = {},
                    readOnly      = true,
                    label         = { Text("Client") },
                    trailingIcon  = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = clientExpanded.value) },
                    modifier      = Modifier.menuAnchor(MenuAnchorType.PrimaryEditable).fillMaxWidth(),
                )
                // Dismissing, for example by tapping outside, only closes the menu and leaves the
                // current client choice as it was.
                ExposedDropdownMenu(
                    expanded         = clientExpanded.value,
                    onDismissRequest = { clientExpanded.value = false },
                ) {
                    // With an empty client list this single hint item is the whole menu, because
                    // the forEach below then adds nothing; clicking it just closes the menu and
                    // selects no one.
                    if (clients.isEmpty()) {
                        DropdownMenuItem(
                            text    = { Text("No clients yet — create one below", fontSize = 12.sp) },
                            onClick = { clientExpanded.value = false },
                        )
                    }
                    // Each item's label and the stored name use the same fallback: a client with
                    // an empty name shows and stores the email instead, while the id is what tells
                    // two clients with the same label apart.
                    clients.forEach {
                        DropdownMenuItem(
                            text    = { Text(it.name.ifEmpty { it.email }) },
                            onClick = {
                                selectedClientId.value   = it.id
                                selectedClientName.value = it.name.ifEmpty { it.email }
                                clientExpanded.value     = false
                            },
                        )
                    }
                }
            }

                    // Service picker, shown only when services exist and a creation callback is set
                    if (services.isNotEmpty() && onCreateWithService != null) {
                        // Unlike the other pickers, this one sits inside the gate above, so with
                        // no services or a null onCreateWithService, selectedService keeps
                        // whatever value it already had, since nothing here can change it; in this
                        // class onCreateWithService is only checked for null.
                        ExposedDropdownMenuBox(
                            expanded         = serviceExpanded.value,
                            onExpandedChange = { serviceExpanded.value = it },
                        ) {
                            // A null selection shows an empty string, which lets the placeholder
                            // text appear.
                            OutlinedTextField(
                                value         = selectedService.value?.title ?: "",
                                onValueChange = {},
                                readOnly      = true,
                                label         = { Text("Service (optional)") },
                                placeholder   = { Text("Select a service to auto-populate") },
                                trailingIcon  = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = serviceExpanded.value) },
                                modifier      = Modifier.menuAnchor(MenuAnchorType.PrimaryEditable).fillMaxWidth(),
                            )
                            // The menu lists the None item first, then one item per service in
                            // list order.
                            ExposedDropdownMenu(
                                expanded         = serviceExpanded.value,
                                onDismissRequest = { serviceExpanded.value = false },
                            ) {
                                // "None" option to create a blank project
                                DropdownMenuItem(
                                    text    = { Text("None — blank project") },
                                    onClick = { selectedService.value = null; serviceExpanded.value = false },
                                )
                                // Choosing a service stores the whole Service object, not an id,
                                // so any later use reads its fields as they were in the list at
                                // that moment.
                                services.forEach { svc ->
                                    DropdownMenuItem(
                                        text = {
                                            Column {
                                                // The title line is always drawn; the detail line
                                                // below it may be omitted, so an item can be a
                                                // single line.
                                                Text(svc.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = ink)
                                                // A recurring-monthly service shows its per-month
                                                // budget only when cycleDuration is above zero; with
                                                // a zero cycle it falls through to the one-off line
                                                // below, which is itself skipped when
                                                // priceFrom is not above zero.
                                                if (svc.paymentType == ServicePaymentType.RECURRING_MONTHLY && svc.cycleDuration > 0)
                                                    // For example, a service with priceFrom 500,
                                                    // cycleDuration 6 and defaultTaskCount 4 reads "K
                                                    // 500/month · 6 months · 4 steps", each value
                                                    // inserted by string templating.
                                                    Text("K ${svc.priceFrom}/month · ${svc.cycleDuration} months · ${svc.defaultTaskCount} steps",
                                                        fontSize = 10.sp, color = orange, fontWeight = FontWeight.Bold)
                                                else if (svc.priceFrom > 0)
                                                    // The same service paid one-off, or recurring with
                                                    // cycleDuration 0, reads "K 500 · 4 steps".
                                                    Text("K ${svc.priceFrom} · ${svc.defaultTaskCount} steps",
                                                        fontSize = 10.sp, color = inkMute)
                                            }
                                        },
                                        onClick = { selectedService.value = svc; serviceExpanded.value = false },
                                    )
                                }
                            }
                        }
                        // Shown only while a service is chosen; picking None sets the state to
                        // null, which hides this note on the next recomposition.
                        if (selectedService.value != null) {
                            Text(
                                "Tasks and contract will be generated automatically from this service.",
                                color    = inkMute,
                                fontSize = 11.sp,
                            )
                        }
                    }

            // Unlike the client and service pickers, status always has a value, so this field is
            // never blank.
            ExposedDropdownMenuBox(
                expanded = statusExpanded.value,
                onExpandedChange = { statusExpanded.value = it },
            ) {
                // Enum constant names are shown with underscores turned into spaces, so an entry
                // named A_B reads A B; the letter case of the name is kept.
                OutlinedTextField(
                    value         = status.value.name.replace('_', ' '),
                    onValueChange = {},
                    readOnly      = true,
                    label         = { Text("Status") },
                    trailingIcon  = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = statusExpanded.value) },
                    modifier      = Modifier.menuAnchor(MenuAnchorType.PrimaryEditable).fillMaxWidth(),
                )
                // Dismissing keeps the previous status.
                ExposedDropdownMenu(
                    expanded         = statusExpanded.value,
                    onDismissRequest = { statusExpanded.value = false },
                ) {
                    // Items follow the enum's declaration order, and every entry is offered.
                    ProjectStatus.entries.forEach { s ->
                        DropdownMenuItem(
                            text    = { Text(s.name.replace('_', ' ')) },
                            onClick = { status.value = s; statusExpanded.value = false },
                        )
                    }
                }
            }
                }
            } else {
                // Any step number other than 1 lands here, so a step 0 or 3 also shows the invoice
                // form.
                Column(
                    verticalArrangement   = Arrangement.spacedBy(12.dp),
                    horizontalAlignment   = Alignment.Start,
                ) {
                    // Info banner
                    Row(
                        modifier          = Modifier
                            .fillMaxWidth()
                            .background(orangeContainer, RoundedCornerShape(10.dp))
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment     = Alignment.CenterVertically,
                    ) {
                        // The null content description leaves the icon out of accessibility
                        // announcements, with the banner text carrying the meaning.
                        Icon(Icons.Default.Receipt, null, tint = orange, modifier = Modifier.size(16.dp))
                        // The banner reads selectedClientName at each recomposition, so it always
                        // names the client last picked in step 1.
                        Text(
                            "An invoice will be created and visible to ${selectedClientName.value} on their portal.",
                            color    = orangeDark,
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                        )
                    }

                    // KeyboardType.Number only asks for a numeric keyboard; the field still
                    // accepts any text and stores it unparsed as a String.
                    OutlinedTextField(
                        value           = invoiceTotal.value,
                        onValueChange   = { invoiceTotal.value = it },
                        label           = { Text("Invoice total (K)") },
                        prefix          = { Text("K ") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier        = Modifier.fillMaxWidth(),
                        colors          = OutlinedTextFieldDefaults.colors(
                            focusedTextColor   = ink, unfocusedTextColor     = ink,
                            focusedBorderColor = orange, unfocusedBorderColor = border,
                        ),
                    )

                    // The amount paid is kept as raw text just like the total; this class never
                    // parses it, so entering it changes the balance preview only through the
                    // remaining value passed in.
                    OutlinedTextField(
                        value           = invoicePaid.value,
                        onValueChange   = { invoicePaid.value = it },
                        label           = { Text("Payment made (K)") },
                        prefix          = { Text("K ") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier        = Modifier.fillMaxWidth(),
                        colors          = OutlinedTextFieldDefaults.colors(
                            focusedTextColor   = ink, unfocusedTextColor     = ink,
                            focusedBorderColor = orange, unfocusedBorderColor = border,
                        ),
                    )

                    // Balance preview
                    if (totalDouble > 0) {
                        // The preview is hidden whenever totalDouble is zero or negative; when
                        // shown, its background and text colors pick one pair when remaining is
                        // above zero and the other pair at zero or below, so an overpayment looks
                        // the same as a settled balance.
                        Row(
                            modifier              = Modifier.fillMaxWidth()
                                .background(if (remaining > 0) Color(0xFFFFEBEE) else Color(0xFFE8F5E9), RoundedCornerShape(8.dp))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment     = Alignment.Top,
                        ) {
                            // The label and the amount share the same color test, so they always
                            // switch together.
                            Text("Balance remaining", color = if (remaining > 0) error else success, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            // Two decimal places are always shown, so a remaining of 1234.5 reads
                            // "K 1234.50"; String.format uses the default locale, so the decimal
                            // separator can differ by device.
                            Text("K ${"%.2f".format(remaining)}", color = if (remaining > 0) error else success, fontSize = 13.sp, fontWeight = FontWeight.Black)
                        }
                    }

                    // The payment method menu follows the same expanded-flag pattern as the step 1
                    // pickers.
                    ExposedDropdownMenuBox(
                        expanded         = methodExpanded.value,
                        onExpandedChange = { methodExpanded.value = it },
                    ) {
                        // The field shows the stored method value itself, while the menu items
                        // show paymentMethodLabel of each value.
                        OutlinedTextField(
                            value         = invoiceMethod.value,
                            onValueChange = {},
                            readOnly      = true,
                            label         = { Text("Payment method") },
                            trailingIcon  = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = methodExpanded.value) },
                            modifier      = Modifier.menuAnchor(MenuAnchorType.PrimaryEditable).fillMaxWidth(),
                        )
                        // Dismissing leaves the chosen method unchanged.
                        ExposedDropdownMenu(
                            expanded         = methodExpanded.value,
                            onDismissRequest = { methodExpanded.value = false },
                        ) {
                            // Each entry of PAYMENT_METHODS becomes one item, and clicking stores
                            // that raw entry, not its label, in invoiceMethod.
                            PAYMENT_METHODS.forEach {
                                DropdownMenuItem(
                                    text    = { Text(paymentMethodLabel(it)) },
                                    onClick = { invoiceMethod.value = it; methodExpanded.value = false },
                                )
                            }
                        }
                    }

                    // Expected delivery date picker
                    Box(contentAlignment = Alignment.TopStart) {
                        // As with the project due date, this field is display-only; its text is
                        // whatever invoiceDelivery holds, so only code that writes that state can
                        // change it.
                        OutlinedTextField(
                            value         = invoiceDelivery.value,
                            onValueChange = {},
                            readOnly      = true,
                            label         = { Text("Expected delivery date") },
                            trailingIcon  = { Icon(Icons.Default.CalendarMonth, null, tint = orange, modifier = Modifier.size(18.dp)) },
                            modifier      = Modifier.fillMaxWidth(),
                            colors        = OutlinedTextFieldDefaults.colors(
                                focusedTextColor   = ink, unfocusedTextColor     = ink,
                                focusedBorderColor = orange, unfocusedBorderColor = border,
                            ),
                        )
                        // Same overlay as the due date field: it covers the whole text field,
                        // takes every tap without a ripple and only sets showDeliveryPicker.
                        Box(
                            modifier = Modifier.matchParentSize()
                                .background(Color.Transparent)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                ) { showDeliveryPicker.value = true },
                        )
                    }

                    // Notes are free text with a minimum height of 60 dp, so the field can grow
                    // past that as lines are added.
                    OutlinedTextField(
                        value         = invoiceNotes.value,
                        onValueChange = { invoiceNotes.value = it },
                        label         = { Text("Invoice notes (optional)") },
                        modifier      = Modifier.fillMaxWidth().heightIn(min = 60.dp),
                        colors        = OutlinedTextFieldDefaults.colors(
                            focusedTextColor   = ink, unfocusedTextColor     = ink,
                            focusedBorderColor = orange, unfocusedBorderColor = border,
                        ),
                    )
                }
    }
}
}
