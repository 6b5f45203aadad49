/*
 * Draws the inside of a save button in a row, switching both its icon and its text from one shared
 * flag.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SaveToDownloadsButtonContent(savedToDownloads: MutableState<Boolean>) {
    // When savedToDownloads is true, a check-circle icon and "Saved!" replace the download icon
    // and "Save to Downloads"; because the flag is read here, changing it elsewhere recomposes
    // this content.
    Icon(
        if (savedToDownloads.value) Icons.Default.CheckCircle else Icons.Default.Download,
        null, Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text(if (savedToDownloads.value) "Saved!" else "Save to Downloads")
}
