/*
 * Fills a row with a 15dp download icon, a 6dp gap and a label that reads Download Invoice when
 * isInvoice is true and Download Quotation otherwise.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.QuoteDownloadButtonContent(isInvoice: Boolean) {
    // The content description is null, so accessibility services treat the icon as decorative and
    // the label text carries the meaning.
    Icon(
        imageVector = Icons.Default.Download,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(
        text = if (isInvoice) "Download Invoice" else "Download Quotation",
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
