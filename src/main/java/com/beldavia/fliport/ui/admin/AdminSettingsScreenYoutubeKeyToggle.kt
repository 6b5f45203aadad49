/*
 * Shows an eye icon button that inverts the caller-owned flag deciding whether the YouTube key is
 * visible. Other composables reading that flag update on recomposition.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.beldavia.fliport.ui.theme.inkDim

@Composable
private fun AdminSettingsScreenYoutubeKeyToggle(showYoutubeKey: MutableState<Boolean>) {
    // remember keeps one click lambda across recompositions. Reading the flag inside it at click
    // time means each tap flips the latest value.
    val onToggle = remember { { showYoutubeKey.value = !showYoutubeKey.value } }
    IconButton(onClick = onToggle) {
        Icon(
            imageVector =
                if (showYoutubeKey.value) {
                    Icons.Default.VisibilityOff
                } else {
                    Icons.Default.Visibility
                },
            contentDescription = null,
            tint = inkDim,
        )
    }
}
