/*
 * Receives the generated PDF, or null on failure. On success it stores the quote's title and the
 * file in the viewer state holders; a null file only shows a short error toast.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.Quote
import java.io.File

/** Called when invoice PDF is ready — opens in-app viewer. */
internal class PdfViewCallback(
    private val quote: Quote,
    private val ctx: Context,
    private val pdfViewerTitle: MutableState<String>,
    private val pdfViewerFile: MutableState<File?>
) : (File?) -> Unit {
    override fun invoke(file: File?) {
        if (file != null) { pdfViewerTitle.value = quote.title; pdfViewerFile.value = file }
        else Toast.makeText(ctx, "Failed to generate PDF", Toast.LENGTH_SHORT).show()
    }
}
