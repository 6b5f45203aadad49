package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AdminSettings
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

// Waits for the first settings that carry admin emails or an admin username.
internal suspend fun AuthViewModel.fetchAdminSettings(): AdminSettings =
    firebase.adminSettingsFlow()
        .filter { it.adminEmails.isNotEmpty() || it.adminUsername.isNotBlank() }
        .first()
