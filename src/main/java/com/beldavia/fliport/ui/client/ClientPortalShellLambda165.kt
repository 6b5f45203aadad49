package com.beldavia.fliport.ui.client

import androidx.compose.runtime.Composable

import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

/**
 * Holds the values PortalConfirmDialog needs. They are fixed when the object is built, so changed
 * values need a new instance.
 */
class ClientPortalShellLambda165(
    val clientViewModel: ClientViewModel,
    val authViewModel: AuthViewModel,
    val enabled: Boolean,
    val onConfirm: () -> Unit,
    val content: @Composable () -> Unit,
    val adminViewModel: AdminViewModel,
    val title: String,
    val subtitle: String,
    val onChange: (Any?) -> Unit,
    val label: String,
    val checked: Boolean,
    val onSelect: (Any?) -> Unit,
    val selected: Int,
    val page: Int,
    val tab: Int
) {

    /**
     * Keep the order. title, subtitle and label share String, and selected, page and tab share
     * Int, so swaps compile unnoticed.
     */
    @Composable
    operator fun invoke(): Unit =
        PortalConfirmDialog(clientViewModel, authViewModel, enabled, onConfirm, content, adminViewModel, title, subtitle, onChange, label, checked, onSelect, selected, page, tab)
}
