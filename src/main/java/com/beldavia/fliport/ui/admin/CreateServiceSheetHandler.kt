/*
 * Builds a Service from the create/edit sheet's form state and passes it to the caller's onCreate
 * callback. The caller owns every form state holder, and this handler reads and writes them.
 * invoke renders ServiceSheetContent and passes that state through unchanged. It routes the stage
 * toggle to toggleStagesAndSeedTasks and the Create/Update button to submitService. Stage names
 * and their approval flags live in two parallel lists that are matched by index, so seeding and
 * submitting both keep those indices aligned.
 */
package com.beldavia.fliport.ui.admin

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.beldavia.fliport.model.Service

// Holds the captured state of the create-service sheet and the helpers that
// expand the stage list, read and set the delete confirmation and submit the
// edited service.
internal class CreateServiceSheetHandler(
    private val isEdit: Boolean,
    private val onDismiss: () -> Unit,
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val existingImageUrl: String,
    private val imageUri: MutableState<Uri?>,
    private val title: MutableState<String>,
    private val desc: MutableState<String>,
    private val priceFrom: MutableState<String>,
    private val durationMinutes: MutableState<String>,
    private val taskEdits: SnapshotStateList<String>,
    private val taskApprovalEdits: SnapshotStateList<Boolean>,
    private val stagesExpanded: MutableState<Boolean>,
    private val defaultTaskCount: MutableState<String>,
    private val editingIndex: MutableState<Int?>,
    private val editingText: MutableState<String>,
    private val newStageText: MutableState<String>,
    private val contractEnabled: MutableState<Boolean>,
    private val contractTemplate: MutableState<String>,
    private val onDelete: (() -> Unit)?,
    private val canCreate: Boolean,
    private val saving: Boolean,
    private val onCreate: (Service, Uri?) -> Unit,
    private val existing: Service?
) {
    /** The sheet itself, whose Create / Update button submits the edited service. */
    @Composable
    operator fun invoke() {
        // The onCreate lambda discards the two arguments ServiceSheetContent supplies, so
        // submitService rebuilds the service from the shared state instead.
        ServiceSheetContent(
            isEdit = isEdit, onDismiss = onDismiss, imagePicker = imagePicker, imageUri = imageUri,
            existingImageUrl = existingImageUrl, titleState = title, descState = desc, priceFromState = priceFrom,
            durationState = durationMinutes, taskEdits = taskEdits, taskApprovalEdits = taskApprovalEdits,
            stagesExpanded = stagesExpanded, onToggleStages = ::toggleStagesAndSeedTasks, defaultTaskCount = defaultTaskCount, editingIndex = editingIndex,
            editingText = editingText, newStageText = newStageText, contractEnabled = contractEnabled,
            contractTemplate = contractTemplate, onDelete = onDelete, canCreate = canCreate, saving = saving,
            onCreate = { _, _ -> submitService() }, existing = existing,
        )
    }

    /**
     * Seeds stages only when the section is collapsed and the list is empty, so existing or
     * user-typed stages are never overwritten. For example, if defaultTasksForService returns 4
     * names, the sheet gets 4 stages and 4 true flags, the count field shows "4", and then the
     * section expands.
     */
    private fun toggleStagesAndSeedTasks() {
        if (!stagesExpanded.value && taskEdits.isEmpty()) {
            val detected = defaultTasksForService(title.value)
            if (detected.isNotEmpty()) {
                taskEdits.addAll(detected)
                // Keeps the approval list the same length as the stage list so each index pairs
                // up, and every seeded stage requires approval.
                taskApprovalEdits.addAll(List(detected.size) { true })
                // The count text field mirrors how many stages were seeded.
                defaultTaskCount.value = detected.size.toString()
            }
        }
        // Flipping happens after seeding, so the check above saw the pre-toggle state and
        // collapsing never seeds.
        stagesExpanded.value = !stagesExpanded.value
    }

    /**
     * This helper and the next one hold no state of their own and only read or write a flag the
     * caller passes in.
     */
    private fun isConfirmDeleteShown(confirmDelete: MutableState<Boolean>) = confirmDelete.value
    private fun setConfirmDelete(confirmDelete: MutableState<Boolean>, value: Boolean) { confirmDelete.value = value }

    private fun submitService() {
        // Empty or non-numeric input gives 1, and "0" or "-5" is raised to 1, while "90" stays 90.
        val mins = durationMinutes.value.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // An unparseable price becomes 0.0, and no range check is applied.
        val price = priceFrom.value.toDoubleOrNull() ?: 0.0
        // Blank stages are dropped and the rest are trimmed, and the approvals below use the same
        // filter so they stay aligned. For example, stages ["Script", " ", " Edit "] with flags
        // [false, true] give tasks ["Script", "Edit"] and approvals [false, true], because index 2
        // has no stored flag.
        val finalTasks = taskEdits.indices
            .filter { taskEdits[it].isNotBlank() }
            .map { taskEdits[it].trim() }
        // Stages without a stored approval flag require approval.
        val finalApprovals = taskEdits.indices
            .filter { taskEdits[it].isNotBlank() }
            .map { i -> if (i < taskApprovalEdits.size) taskApprovalEdits[i] else true }
        // Used when the contract template field is left blank.
        val defaultAgreement = "SERVICE AGREEMENT \u2014 ACME MOTION CO.\n\nThis Service Agreement (\"Agreement\") is entered into on {{AGREEMENT_DATE}} between Acme Motion Co. (\"Studio\") and {{CLIENT_NAME}} (\"Client\").\n\n1. SCOPE OF SERVICES\nThe Studio agrees to provide {{SERVICE_TYPE}} services as outlined in Quotation #{{QUOTE_ID}}. All deliverables will be as described in the attached quotation.\n\n2. PAYMENT TERMS\nThe total project fee is {{TOTAL_AMOUNT}}. {{PAYMENT_STATUS}}\n\n3. INTELLECTUAL PROPERTY\nOwnership of final animation deliverables transfers to the Client upon receipt of full payment. The Studio retains the right to showcase work in its portfolio unless otherwise agreed in writing.\n\n4. PROJECT STAGES\nThis project is structured across {{TASK_COUNT}} workflow stages. Each stage requires client review and sign-off before the next stage begins. Change requests that fall outside the agreed scope will be quoted separately.\n\n5. DELIVERY FORMATS\nFinal animation files will be delivered in {{DELIVERY_FORMAT}}. Estimated delivery timeline is {{DELIVERY_TIMELINE}}.\n\n6. CONFIDENTIALITY\nBoth parties agree to keep proprietary business information, project details, and financial terms strictly confidential.\n\n7. TERMINATION\nEither party may terminate the agreement with 14 days' written notice. Work completed up to the termination date will be invoiced accordingly.\n\n8. LIMITATION OF LIABILITY\nThe Studio's liability is limited to the total fees paid for the specific project in question \u2014 {{TOTAL_AMOUNT}}.\n\n9. GOVERNING LAW\nThis Agreement is governed by the laws of the Republic of Zambia.\n\nBy agreeing, {{CLIENT_NAME}} confirms they have read and agree to these terms.\n\nClient: {{CLIENT_NAME}} \u2014 agreed digitally on {{AGREEMENT_DATE}}\nStudio: Acme Motion Co."
        // A new service gets an empty id and tag. defaultTaskCount is the number of kept stages,
        // or, if none are kept, the typed count raised to at least 1, or 3 if the typed count is
        // unparseable. A blank contract template is replaced with the built-in agreement text.
        // imageUrl keeps the existing URL only when no new image was picked; otherwise it is empty
        // and the picked Uri is passed alongside.
        onCreate(
            Service(
                id = existing?.id ?: "",
                title = title.value.trim(),
                description = desc.value.trim(),
                priceFrom = price,
                durationMinutes = mins,
                duration = if (mins == 1) "1 minute" else "$mins minutes",
                tag = existing?.tag ?: "",
                defaultTaskCount = finalTasks.size.takeIf { it > 0 }
                    ?: (defaultTaskCount.value.toIntOrNull()?.coerceAtLeast(1) ?: 3),
                taskTemplates = finalTasks,
                taskTemplatesNeedApproval = finalApprovals,
                contractEnabled = contractEnabled.value,
                contractTemplate = if (contractEnabled.value)
                    contractTemplate.value.trim().ifBlank { defaultAgreement }
                else contractTemplate.value.trim().ifBlank { defaultAgreement },
                imageUrl = if (imageUri.value == null) existingImageUrl else ""
            ),
            imageUri.value
        )
    }

}
