/*
 * Names twelve client tabs; each ordinal follows this declaration order.
 */
package com.beldavia.fliport.ui.client

enum class ClientTab { HOME, PROJECTS, TASKS, BILLING, FILES, INBOX, QUOTES, SERVICES, ACTIVITY, SETTINGS, DOCUMENTS, DELIVERABLES }
