/*
 * Re-emits each upstream project list minus a narrow set of projects, keeping the rest in upstream
 * order.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProjectsWithoutActivationInvoiceFlow(
    private val upstream: Flow<List<Project>>
) : Flow<List<Project>> {
    override suspend fun collect(collector: FlowCollector<List<Project>>) {
        upstream.collect { projects ->
            collector.emit(
                // Drops activation invoices that have no service id
                projects.filterNot {
                    // The title must match exactly, case included; a serviceId of only whitespace
                    // counts as blank, so that project is dropped too.
                    it.title == "Activation Invoice" &&
                            it.serviceId.isBlank()
                }
            )
        }
    }
}
