package com.beldavia.fliport.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The fixed label and placeholder of the admin display-name field. */
internal object AdminDisplayNameFieldText {
    val label: @Composable () -> Unit = { Text("Admin display name") }
    val placeholder: @Composable () -> Unit = { Text("e.g. Jane Banda") }
}
