/*
 * Draws the inside of an open button in a row: a small black spinner with "Opening…" while
 * isDownloading is true, otherwise an icon with "Open".
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.DownloadButtonContent(isDownloading: Boolean) {
    // Both branches lay out a 16 dp leading graphic, a spacer and bold text, so the row keeps
    // nearly the same shape when the flag flips; only the gap differs, 8 dp against 6 dp.
    if (isDownloading) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.Black,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(8.dp))
        Text("Opening…", fontWeight = FontWeight.Bold)
    } else {
        Icon(Icons.Default.OpenInNew, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Open", fontWeight = FontWeight.Bold)
    }
}
