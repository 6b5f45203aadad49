/*
 * Draws a 20 dp orange icon whose image and content description are both chosen by one invoice
 * flag.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.beldavia.fliport.ui.theme.orange

/**
 * Given true, it shows the Receipt icon described as "Download Invoice". Given false, it shows
 * PictureAsPdf described as "Download PDF".
 */
internal class QuoteAdminDownloadIcon(private val isInvoice: Boolean) {
    @Composable
    operator fun invoke() {
                                                // The image and the description read the same flag,
                                                // so they always match. The icon has no click
                                                // handler of its own, so any download action must be
                                                // attached where it is used.
                                                Icon(
                                                    imageVector = if (isInvoice) Icons.Default.Receipt else Icons.Default.PictureAsPdf,
                                                    contentDescription = if (isInvoice) "Download Invoice" else "Download PDF",
                                                    modifier = Modifier.size(20.dp),
                                                    tint = orange
                                                )
    }
}
