package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * Record of the latest run of the app on this device.
 */
data class DeviceInstall(
    val deviceId: String = "",
    val model: String = "",
    val versionCode: Int = 0,
    val versionName: String = "",
    val lastSeenAt: Timestamp = Timestamp.now(),
    val lastUserEmail: String = "",
    val lastUserRole: String = ""
)
