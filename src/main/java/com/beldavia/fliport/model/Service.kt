/*
 * Describes one sellable service: its price, its length, how its projects are split into workflow
 * stages, how it is paid and the contract text shown to clients. Every property has a default, so
 * a Service can be built with no arguments. The contract is a text template that uses {{NAME}}
 * tokens for client and project values.
 */
package com.beldavia.fliport.model

/**
 * taskTemplates and taskTemplatesNeedApproval are matched by index. The constructor does not check
 * their lengths against each other or against defaultTaskCount, which defaults to 3 while both
 * lists default to empty. cycleDuration defaults to 0 for ONE_OFF payment. trimIndent on
 * contractTemplate removes the blank first and last lines. The body lines already start at column
 * 0, so their text is otherwise kept as written, including the repeated {{CLIENT_NAME}} and
 * {{TOTAL_AMOUNT}} tokens.
 */
data class Service(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val priceFrom: Double = 0.0,
    val durationMinutes: Int = 1,
    val duration: String = "",
    val tag: String = "",
    val colorHex: String = "#FFA500",
    val active: Boolean = true,
    val imageUrl: String = "",
    // Number of workflow tasks for projects using this service.
    val defaultTaskCount: Int = 3,
    // Ordered list of task template titles.
    val taskTemplates: List<String> = emptyList(),
    // Per-template flag: true = stage requires explicit admin sign-off before advancing.
    val taskTemplatesNeedApproval: List<Boolean> = emptyList(),
    // Per-service contract toggle.
    val contractEnabled: Boolean = false,
    // A recurring service is paid monthly over cycleDuration months.
    val paymentType: ServicePaymentType = ServicePaymentType.ONE_OFF,
    val cycleDuration: Int = 0,
    val contractTemplate: String = """
SERVICE AGREEMENT — BRIGHTFRAME MOTION WORKS

This Service Agreement ("Agreement") is entered into on {{AGREEMENT_DATE}} between Brightframe Motion Works ("Studio") and {{CLIENT_NAME}} ("Client").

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
Studio: Brightframe Motion Works
    """.trimIndent()
)
