/*
 * Fills a button row from a shared flag that is true while a drive link is being fetched. While
 * the flag is true, the row shows a small black spinner, a 6dp gap and "Linking...". Otherwise it
 * shows only "Link file".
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

internal class LinkFileButtonContent(private val homeDriveLinkFetching: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        if (homeDriveLinkFetching.value) {
            CircularProgressIndicator(Modifier.size(14.dp), color = Color.Black, strokeWidth = 2.dp)
            Spacer(Modifier.width(6.dp))
        }
        Text(if (homeDriveLinkFetching.value) "Linking..." else "Link file")
    }
}
