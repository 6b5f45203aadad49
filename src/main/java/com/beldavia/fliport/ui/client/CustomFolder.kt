/*
 * Holds one user-defined folder: its id, label, description and display color.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.ui.graphics.Color

data class CustomFolder(
    val id:          String,
    val label:       String,
    val description: String,
    val color:       Color
)
