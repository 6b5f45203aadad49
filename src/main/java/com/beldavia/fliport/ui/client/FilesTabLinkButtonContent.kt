/*
 * Draws the label of a link button in a row, showing a 14 dp black spinner beside "Linking…" while
 * the shared fetching flag is true, and plain "Link file" otherwise.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.FilesTabLinkButtonContent(filesTabDriveLinkFetching: MutableState<Boolean>) {
    // Reading the MutableState value here makes this content recompose whenever another caller,
    // such as sendFilesTabDriveLink, changes the flag.
    if (filesTabDriveLinkFetching.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            color = Color.Black,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(6.dp))
    }
    Text(if (filesTabDriveLinkFetching.value) "Linking…" else "Link file")
}
