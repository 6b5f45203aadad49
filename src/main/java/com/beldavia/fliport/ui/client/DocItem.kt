/*
 * Marks each document entry as either a file with its display label or a quote.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Quote

internal sealed class DocItem {
    data class FileDoc (val file: FileItem, val label: String) : DocItem()
    data class QuoteDoc(val quote: Quote)                       : DocItem()
}
