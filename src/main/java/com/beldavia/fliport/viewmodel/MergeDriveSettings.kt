/*
 * Returns remote settings, overriding only the Drive root folder ID and credentials with the drive
 * argument's values.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AdminSettings

internal suspend fun mergeDriveSettings(
    drive: AdminSettings,
    remote: AdminSettings
): AdminSettings =
    remote.copy(
        driveRootFolderId = drive.driveRootFolderId,
        driveCredentialsJson = drive.driveCredentialsJson
    )
