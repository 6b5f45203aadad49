package com.beldavia.fliport.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The fixed label and placeholder of the admin display-name field. */
internal object AdminSettingsScreenSingletons {
    val lambda15: @Composable () -> Unit = { Text("Admin display name") }
    val lambda16: @Composable () -> Unit = { Text("e.g. Jane Banda") }
}
