/*
 * Folder record whose fields all have defaults, so Kotlin also generates a no-argument
 * constructor.
 */
package com.beldavia.fliport.data

data class CustomFolderData(
    val id: String = "",
    val label: String = "",
    val description: String = "",
    val colorLong: Long = 0xFFF8B51C
)
