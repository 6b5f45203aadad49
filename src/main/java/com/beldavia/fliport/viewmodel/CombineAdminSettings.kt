package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AdminSettings

/** Merges three settings sources into one; secrets come from the secrets source and fall back to remote when empty. */
fun combineAdminSettings(
    drive: AdminSettings,
    secrets: AdminSettings,
    remote: AdminSettings
): AdminSettings = remote.copy(
    adminPassword      = secrets.adminPassword.ifEmpty { remote.adminPassword },
    driveRootFolderId  = drive.driveRootFolderId,
    driveCredentialsJson = drive.driveCredentialsJson,
    lencoSecretKey     = secrets.lencoSecretKey.ifEmpty { remote.lencoSecretKey }
)
