/*
 * Builds a project in order: the project itself, then its stage tasks, then an optional invoice
 * quote. All calls run one after another inside a single runCatching. A failure stops every later
 * step, and only its message reaches the operation error. The caller returns before any of this
 * finishes and gets no result.
 */
package com.beldavia.fliport.viewmodel

import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteLine
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.Service
import kotlinx.coroutines.launch

/**
 * Creates a project from the create-project wizard. A service's stages become the project's tasks,
 * in order; a total above zero becomes an invoice to the client, with what was paid and what
 * remains. Errors go to the operation error.
 */
fun AdminViewModel.createProject(
    project: Project,
    service: Service? = null,
    total: Double = 0.0,
    paid: Double = 0.0,
    paymentMethod: String = "",
    deliveryDate: String = "",
    notes: String = "",
) {
    viewModelScope.launch {
        // Steps that already succeeded are not undone when a later call fails. For example, tasks
        // can exist without the invoice.
        runCatching {
            // The id returned here links every task to the project. If this call throws, no tasks
            // or quote are created.
            val projectId = firebase.createProject(project)
            // The sort order starts at 1, so stage index 0 gets sortOrder 1. If the approval-flag
            // list is shorter than the stage list, the missing indexes default to requiring
            // approval.
            service?.taskTemplates?.forEachIndexed { i, stage ->
                firebase.createTask(
                    ProjectTask(
                        projectId = projectId,
                        projectTitle = project.title,
                        clientId = project.clientId,
                        title = stage,
                        sortOrder = (i + 1).toLong(),
                        clientApprovalRequired = service.taskTemplatesNeedApproval.getOrElse(i) { true },
                        visibleToClient = true,
                    )
                )
            }
            // A total of zero or below skips the invoice, even if something was paid.
            if (total > 0) {
                // An overpayment is clamped. With a total of 100 and 120 paid, the balance is 0
                // and the status is PAID. With 40 paid, the balance is 60 and the status is
                // ACCEPTED.
                val balance = (total - paid).coerceAtLeast(0.0)
                firebase.createQuote(
                    Quote(
                        title = project.title,
                        clientId = project.clientId,
                        clientName = project.clientName,
                        status = if (balance <= 0.0) QuoteStatus.PAID else QuoteStatus.ACCEPTED,
                        amount = total,
                        amountPaid = paid,
                        type = "invoice",
                        issued = java.text.SimpleDateFormat("MMM dd, yyyy", java.util.Locale.getDefault()).format(java.util.Date()),
                        notes = buildString {
                            append("Amount paid: ${formatCurrency(paid)}")
                            // The balance line appears only when money remains, such as the 60 in
                            // the example above.
                            if (balance > 0) append("\nBalance remaining: ${formatCurrency(balance)}")
                            if (deliveryDate.isNotBlank()) append("\nEstimated delivery: $deliveryDate")
                            // Free notes follow after a blank line.
                            if (notes.isNotBlank()) append("\n\n$notes")
                        },
                        paymentMethod = paymentMethod,
                        serviceCategory = service?.title.orEmpty(),
                        serviceTaskCount = service?.taskTemplates?.size ?: 0,
                        lines = listOf(QuoteLine(label = service?.title ?: project.title, quantity = 1, price = total)),
                    )
                )
            }
        }.onFailure { _opError.value = it.message }
    }
}
