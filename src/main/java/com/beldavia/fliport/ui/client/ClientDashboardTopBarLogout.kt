/*
 * Puts a dim logout icon into a top bar row; tapping it calls logout on the given auth view model.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.viewmodel.AuthViewModel

@Composable
fun RowScope.ClientDashboardTopBarLogout(authViewModel: AuthViewModel) {
    // "Logout" is the icon's content description for accessibility services, not visible text.
    IconButton(onClick = { authViewModel.logout() }) { Icon(Icons.Default.Logout, "Logout", tint = inkDim) }
}
