/*
 * Holds the plain data records the app reads and writes for clients, assets, tasks, quotes,
 * proposals, invoices, connections, chat notes and studio-wide settings, along with default
 * contract and welcome-letter texts. Every property of the stored records has a default, so Kotlin
 * gives each record a no-argument constructor, which is what reflective mappers such as
 * Firestore's object mapping need. A field missing from a stored document falls back to its
 * default, and Timestamp fields stay null until set. Records refer to each other only through
 * string ids such as clientId, quoteId and studioUid, so nothing here checks that a referenced
 * record exists.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * id stays empty until set, so a Client built with defaults has no usable key; other records point
 * here through their clientId strings.
 */
data class Client(
    val id: String = "",
    val name: String = "",
    val company: String = "",
    val email: String = "",
    val phone: String = "",
    val address: String = "",
    val createdAt: Timestamp? = null,
    val contractSigned: Boolean = false
)

/**
 * type is a free string, so any value is accepted, and callers must agree on the names they use.
 */
data class PortalAsset(
    val id: String = "",
    val clientId: String = "",
    val label: String = "",
    val driveUrl: String = "",
    val type: String = "",
    val addedAt: Timestamp? = null
)

data class ProjectTask(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val stage: String = "Concept",
    val sortOrder: Long = 1,
    val isCompleted: Boolean = false,
    val createdAt: Timestamp? = null,
    val dueDate: Timestamp? = null,
    val completedAt: Timestamp? = null,
    // Workflow fields: the project and client the task belongs to, where it stands, and who it
    // waits on ("client", "creative" or "pm").
    val projectId: String = "",
    val projectTitle: String = "",
    val clientId: String = "",
    val status: TaskStatus = TaskStatus.TODO,
    val waitingOn: String = "",
    val clientApprovalRequired: Boolean = false,
    val visibleToClient: Boolean = false,
    val isClientContent: Boolean = false,
    val createdByRole: String = "",
    val revisionCount: Int = 0,
    val isDeliverable: Boolean = false,
    val clientComment: String = "",
    // The file attached to the task: its Drive id, name, link and thumbnail.
    val fileId: String = "",
    val attachedFileName: String = "",
    val attachedFileUrl: String = "",
    val attachedFileThumbnailUrl: String = ""
)

/**
 * id defaults to "default", like the other global configs and InvoiceConfig. The price inputs are
 * Long values, so any price computed from them stays a whole number.
 */
data class GlobalPricingConfig(
    val id: String = "default",
    val currency: String = "ZMW",
    val stages: List<String> =
        listOf(
            "Concept",
            "Animatic",
            "Storyboard",
            "Rough Pass",
            "Final Edit",
            "Sound Mix",
            "Color Grade",
            "Output"
        ),
    val basePrice: Long = 1500,
    val durationMultiplier: Long = 200,
    val stageMultiplier: Long = 150,
    val quoteValidity: Long = 14,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)

/**
 * Each contract text defaults to an empty string, and nothing in this class falls back to the
 * DEFAULT_ constants below, so a caller that wants those texts must supply them itself.
 */
data class GlobalContractConfig(
    val id: String = "default",
    val enabledColumns: List<String> = listOf("service", "payment"),
    val baseContract: String = "",
    val serviceContract: String = "",
    val animationContract: String = "",
    val websiteContract: String = "",
    val welcomeLetter: String = "",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)

/**
 * The stages are held in order, and none of their names appears in GlobalPricingConfig's stage
 * list, so a stage name taken from one list is never found in the other.
 */
data class GlobalWorkflowConfig(
    val id: String = "default",
    val stages: List<String> = listOf(
        "Briefing",
        "Onboarding",
        "Discovery",
        "Design",
        "Development",
        "Testing",
        "Final Delivery"
    ),
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)

/**
 * scriptLength and durationMinutes default to 1 rather than 0, and valid defaults to true, so a
 * quote built without values counts as valid with a totalPrice of 0.
 */
data class ProjectQuote(
    val id: String = "",
    val clientId: String = "",
    val scriptLength: Long = 1,
    val durationMinutes: Long = 1,
    val stages: List<String> = emptyList(),
    val totalPrice: Long = 0,
    val createdAt: Timestamp? = null,
    val valid: Boolean = true,
    val ownerId: String = ""
)

/**
 * status is a plain string that starts at "pending", so any other state name is accepted exactly
 * as written.
 */
data class Connection(
    val id: String = "",
    val studioUid: String = "",
    val clientUid: String = "",
    val studioName: String = "",
    val studioEmail: String = "",
    val clientName: String = "",
    val clientEmail: String = "",
    val status: String = "pending",
    val invitationCode: String = "",
    val createdAt: Timestamp? = null
)

/**
 * Holds its own scriptLength, durationMinutes, stages and totalPrice apart from the quote named by
 * quoteId, so the two can differ unless the code that writes them keeps them in step. respondedAt
 * stays null until set.
 */
data class Proposal(
    val id: String = "",
    val quoteId: String = "",
    val clientId: String = "",
    val studioUid: String = "",
    val title: String = "",
    val description: String = "",
    val scriptLength: Long = 1,
    val durationMinutes: Long = 1,
    val stages: List<String> = emptyList(),
    val totalPrice: Long = 0,
    val status: String = "pending",
    val createdAt: Timestamp? = null,
    val respondedAt: Timestamp? = null
)

data class InvoiceConfig(
    val id: String = "default",
    val bankDetails: String = "",
    val paymentInstructions: String = "",
    val additionalNotes: String = "",
    val logoUrl: String = "",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)

/**
 * read starts false, so a new note counts as unread until it is updated.
 */
data class ChatNote(
    val id: String = "",
    val text: String = "",
    val sender: String = "",
    val timestamp: Timestamp? = null,
    val read: Boolean = false
)

/**
 * quoteId is nullable, unlike the other ids, so an invoice can exist without a quote. paid,
 * paymentSettled, paymentConfirmed and signedOff are independent flags, and no rule here links
 * them. history is a list of untyped maps whose keys depend on whoever writes them.
 */
data class Invoice(
    val id: String = "",
    val clientId: String = "",
    val quoteId: String? = null,
    val amount: Long = 0,
    val paid: Boolean = false,
    val paymentSettled: Boolean = false,
    val signedOff: Boolean = false,
    val invoiceNumber: String = "",
    val description: String = "",
    val paymentMode: String = "",
    val paymentCurrency: String = "ZMW",
    val paymentConfirmed: Boolean = false,
    val history: List<Map<String, Any>> = emptyList(),
    val ownerId: String = ""
)

/**
 * Every field is required, and portalUrl has no counterpart in Client, so it cannot be carried
 * into a Client as it stands.
 */
data class BatchClientData(
    val name: String,
    val company: String,
    val email: String,
    val phone: String,
    val address: String,
    val portalUrl: String
)

/**
 * Has the same text fields as InvoiceConfig but no defaults or timestamps, so id must be given
 * explicitly.
 */
data class BatchInvoiceConfig(
    val id: String,
    val bankDetails: String,
    val paymentInstructions: String,
    val additionalNotes: String,
    val logoUrl: String
)

// Default document templates; {{...}} marks placeholder tokens.
const val DEFAULT_ANIMATION_CONTRACT = "SERVICE AGREEMENT \u2014 BRIGHTFRAME MOTION WORKS\n\nThis Service Agreement (\"Agreement\") is entered into on {{AGREEMENT_DATE}} between Brightframe Motion Works (\"Studio\") and {{CLIENT_NAME}} (\"Client\").\n\n1. SCOPE OF SERVICES\nThe Studio agrees to provide {{SERVICE_TYPE}} services as outlined in Quotation #{{QUOTE_ID}}. All deliverables will be as described in the attached quotation.\n\n2. PAYMENT TERMS\nThe total project fee is {{TOTAL_AMOUNT}}. {{PAYMENT_STATUS}}\n\n3. INTELLECTUAL PROPERTY\nOwnership of final animation deliverables transfers to the Client upon receipt of full payment. The Studio retains the right to showcase work in its portfolio unless otherwise agreed in writing.\n\n4. PROJECT STAGES\nThis project is structured across {{TASK_COUNT}} workflow stages. Each stage requires client review and sign-off before the next stage begins. Change requests that fall outside the agreed scope will be quoted separately.\n\n5. DELIVERY FORMATS\nFinal animation files will be delivered in {{DELIVERY_FORMAT}}. Estimated delivery timeline is {{DELIVERY_TIMELINE}}.\n\n6. CONFIDENTIALITY\nBoth parties agree to keep proprietary business information, project details, and financial terms strictly confidential.\n\n7. TERMINATION\nEither party may terminate the agreement with 14 days' written notice. Work completed up to the termination date will be invoiced accordingly.\n\n8. LIMITATION OF LIABILITY\nThe Studio's liability is limited to the total fees paid for the specific project in question \u2014 {{TOTAL_AMOUNT}}.\n\n9. GOVERNING LAW\nThis Agreement is governed by the laws of the Republic of Zambia.\n\nBy agreeing, {{CLIENT_NAME}} confirms they have read and agree to these terms.\n\nClient: {{CLIENT_NAME}} \u2014 agreed digitally on {{AGREEMENT_DATE}}\nStudio: Brightframe Motion Works"

/**
 * Holds the same text as DEFAULT_ANIMATION_CONTRACT, so editing one leaves the other unchanged.
 * Tokens such as {{CLIENT_NAME}}, {{AGREEMENT_DATE}} and {{TOTAL_AMOUNT}} appear more than once,
 * so every occurrence must be replaced.
 */
const val DEFAULT_SERVICE_CONTRACT = "SERVICE AGREEMENT \u2014 BRIGHTFRAME MOTION WORKS\n\nThis Service Agreement (\"Agreement\") is entered into on {{AGREEMENT_DATE}} between Brightframe Motion Works (\"Studio\") and {{CLIENT_NAME}} (\"Client\").\n\n1. SCOPE OF SERVICES\nThe Studio agrees to provide {{SERVICE_TYPE}} services as outlined in Quotation #{{QUOTE_ID}}. All deliverables will be as described in the attached quotation.\n\n2. PAYMENT TERMS\nThe total project fee is {{TOTAL_AMOUNT}}. {{PAYMENT_STATUS}}\n\n3. INTELLECTUAL PROPERTY\nOwnership of final animation deliverables transfers to the Client upon receipt of full payment. The Studio retains the right to showcase work in its portfolio unless otherwise agreed in writing.\n\n4. PROJECT STAGES\nThis project is structured across {{TASK_COUNT}} workflow stages. Each stage requires client review and sign-off before the next stage begins. Change requests that fall outside the agreed scope will be quoted separately.\n\n5. DELIVERY FORMATS\nFinal animation files will be delivered in {{DELIVERY_FORMAT}}. Estimated delivery timeline is {{DELIVERY_TIMELINE}}.\n\n6. CONFIDENTIALITY\nBoth parties agree to keep proprietary business information, project details, and financial terms strictly confidential.\n\n7. TERMINATION\nEither party may terminate the agreement with 14 days' written notice. Work completed up to the termination date will be invoiced accordingly.\n\n8. LIMITATION OF LIABILITY\nThe Studio's liability is limited to the total fees paid for the specific project in question \u2014 {{TOTAL_AMOUNT}}.\n\n9. GOVERNING LAW\nThis Agreement is governed by the laws of the Republic of Zambia.\n\nBy agreeing, {{CLIENT_NAME}} confirms they have read and agree to these terms.\n\nClient: {{CLIENT_NAME}} \u2014 agreed digitally on {{AGREEMENT_DATE}}\nStudio: Brightframe Motion Works"

/**
 * Contains no {{...}} tokens, so placeholder substitution leaves this text unchanged.
 */
const val DEFAULT_WEBSITE_CONTRACT = "SERVICE AGREEMENT \u2014 BRIGHTFRAME MOTION WORKS (WEB SERVICES)\n\nThis Service Agreement (\"Agreement\") is entered into between Brightframe Motion Works (\"Studio\") and the Client identified during onboarding.\n\n1. SCOPE OF SERVICES\nThe Studio agrees to provide website design, development, and related digital services as outlined in the agreed project brief.\n\n2. PAYMENT TERMS\nInvoices are payable within 14 days of issuance. A 50% deposit is required before project commencement. Late payments may attract a 2% monthly interest charge.\n\n3. INTELLECTUAL PROPERTY\nUpon full payment, ownership of the completed website and design assets transfers to the Client. Third-party plugins, themes, or libraries remain subject to their respective licenses.\n\n4. REVISIONS\nEach project includes up to three (3) rounds of design revisions. Development change requests beyond the agreed scope will be quoted separately.\n\n5. HOSTING & MAINTENANCE\nThe Studio may offer ongoing hosting and maintenance packages. These are billed separately and detailed in a separate addendum if applicable.\n\n6. CONFIDENTIALITY\nBoth parties agree to keep proprietary business information, project details, and financial terms strictly confidential.\n\n7. TERMINATION\nEither party may terminate the agreement with 14 days' written notice. Work completed up to the termination date will be invoiced accordingly.\n\n8. LIMITATION OF LIABILITY\nThe Studio's liability is limited to the total fees paid for the specific project in question.\n\n9. GOVERNING LAW\nThis Agreement is governed by the laws of the Republic of Zambia.\n\nBy signing, the Client confirms they have read and agree to these terms."

/**
 * {{STUDIO_NAME}}, {{PROJECT_TITLE}} and {{ADMIN_NAME}} appear only here and not in the contracts,
 * so a filler that handles only the contract tokens would leave them in place. {{STUDIO_NAME}}
 * appears twice.
 */
const val DEFAULT_WELCOME_LETTER = "Hi {{CLIENT_NAME}}, thank you for choosing to work with {{STUDIO_NAME}}.\n\nWe're excited to partner with you on {{PROJECT_TITLE}} and bring your {{SERVICE_TYPE}} project to life.\n\nYour client portal is your dedicated space to stay connected throughout the entire process. Here you'll be able to view files, access important documents, track project progress across {{TASK_COUNT}} stages, and communicate directly with our team.\n\nTo keep everything organised and secure, we use Google Drive for storing and sharing your project files. You'll find all assets, drafts, and final deliverables neatly arranged and accessible anytime.\n\nYour project is now officially underway. Our team will be in touch shortly to kick things off.\n\nIf you ever need help or have questions, we're always just a message away. We're thrilled to create something amazing together!\n\nWarm regards,\n\n{{ADMIN_NAME}}\n{{STUDIO_NAME}}"
