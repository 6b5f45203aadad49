/*
 * Sets the admin view-as client, or clears it when disabled or the id is empty.
 */
package com.beldavia.fliport.viewmodel

suspend fun ClientViewModel.applyAdminViewAsMode(enabled: Boolean, clientId: String) {
    runCatching {
                if (enabled && clientId.isNotEmpty()) firebase.setAdminViewingAs(clientId)
                else firebase.setAdminViewingAs(null)
    }
}
