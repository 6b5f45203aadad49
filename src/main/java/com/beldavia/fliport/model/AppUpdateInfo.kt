/*
 * Carries the newest version's code, name and download link.
 */
package com.beldavia.fliport.model

data class AppUpdateInfo(
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val downloadUrl: String = ""
)
