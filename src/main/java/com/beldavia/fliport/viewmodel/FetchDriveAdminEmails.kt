/*
 * Reads protected admin emails from Drive, returning an empty list on any failure.
 */
package com.beldavia.fliport.viewmodel

internal suspend fun AuthViewModel.fetchDriveAdminEmails(): List<String> = try {
    drive.fetchProtectedAdmins("YOUR_DRIVE_FILE_ID").getOrNull() ?: emptyList()
} catch (_: Exception) { emptyList() }
