package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.surface

import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

/**
 * Holds the values PortalConfirmDialog needs. They are fixed when the object is built, so changed
 * values need a new instance.
 */
class PortalConfirmDialogContent(
    val clientViewModel: ClientViewModel,
    val authViewModel: AuthViewModel,
    val enabled: Boolean,
    val onConfirm: () -> Unit,
    val content: @Composable () -> Unit,
    val adminViewModel: AdminViewModel,
    val title: String,
    val message: String,
    val onChange: (Any?) -> Unit,
    val confirmLabel: String,
    val destructive: Boolean,
    val onDismiss: (Any?) -> Unit,
    val selected: Int,
    val page: Int,
    val tab: Int
) {

    /**
     * Keep the order. title, message and confirmLabel share String, and selected, page and tab
     * share Int, so swaps compile unnoticed.
     */
    @Composable
    operator fun invoke(): Unit =
        PortalConfirmDialog(clientViewModel, authViewModel, enabled, onConfirm, content, adminViewModel, title, message, onChange, confirmLabel, destructive, onDismiss, selected, page, tab)
}

/**
 * A confirmation dialog of the portal: [title], [message] and any extra [content], a confirm button
 * reading [confirmLabel] (red when [destructive], meaning the step can't be undone; disabled unless
 * [enabled]) and Cancel. Dismissing calls [onDismiss] and [onChange] with null.
 */
@Composable
fun PortalConfirmDialog(
    clientViewModel: ClientViewModel,
    authViewModel: AuthViewModel,
    enabled: Boolean,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit,
    adminViewModel: AdminViewModel,
    title: String,
    message: String,
    onChange: (Any?) -> Unit,
    confirmLabel: String,
    destructive: Boolean,
    onDismiss: (Any?) -> Unit,
    selected: Int,
    page: Int,
    tab: Int,
) {
    val dismiss = { onChange(null); onDismiss(null) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(title, color = ink, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (message.isNotBlank()) Text(message, color = inkDim, fontSize = 14.sp)
                content()
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (destructive) error else orange,
                    contentColor = if (destructive) Color.White else Color.Black,
                ),
            ) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } },
        shape = RoundedCornerShape(20.dp),
        containerColor = surface,
    )
}
