package com.beldavia.fliport.data

/**
 * All fields default to empty, so absent config means no overrides, locks or folders.
 */
data class FolderConfigData(
    val overrides: Map<String, Map<String, Any?>> = emptyMap(),
    val locked: List<String> = emptyList(),
    val customFolders: List<CustomFolderData> = emptyList()
)
