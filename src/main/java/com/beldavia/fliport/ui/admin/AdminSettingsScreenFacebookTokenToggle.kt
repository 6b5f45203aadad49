/*
 * Shows an eye icon button that flips a show/hide flag for the Facebook token. The caller owns the
 * MutableState, so whatever reads the same flag follows the change on the next recomposition.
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
private fun AdminSettingsScreenFacebookTokenToggle(showFacebookToken: MutableState<Boolean>) {
    // The lambda reads the flag when clicked, not when it is created, so caching it with remember
    // still inverts the current value.
    val onToggle = remember { { showFacebookToken.value = !showFacebookToken.value } }
    IconButton(onClick = onToggle) {
        Icon(
            imageVector =
                if (showFacebookToken.value) {
                    Icons.Default.VisibilityOff
                } else {
                    Icons.Default.Visibility
                },
            contentDescription = null,
            tint = inkDim,
        )
    }
}
