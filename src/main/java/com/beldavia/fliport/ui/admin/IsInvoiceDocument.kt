package com.beldavia.fliport.ui.admin

import com.beldavia.fliport.model.Quote

/**
 * An invoice is a document typed "invoice", one linked to a source quote, or one titled as an
 * invoice; everything else is a quotation.
 */
internal fun isInvoiceDocument(quote: Quote): Boolean =
    quote.type == "invoice" || quote.sourceQuoteId.isNotEmpty() || quote.title.contains("invoice", ignoreCase = true)
