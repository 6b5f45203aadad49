package com.beldavia.fliport.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily

/** Monospaced text, such as file names and codes. */
val MonoFamily: FontFamily = FontFamily.Monospace

/** The app's own icon names. */
object FIcons {
    val Projects: ImageVector = Icons.Outlined.FolderOpen
}
