/*
 * Renders a filled "Delete" button in the theme's error color with white text. A click runs the
 * optional delete callback, then sets the shared confirmation flag to false.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.beldavia.fliport.ui.theme.error

/**
 * The caller supplies and owns showDeleteConfirm, so writing it here recomposes whatever reads
 * that state.
 */
internal class QuoteAdminDeleteButton(
    private val onDelete: (() -> Unit)?,
    private val showDeleteConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
                        // The callback runs before the flag is cleared. When onDelete is null, a
                        // click only clears the flag.
                        Button(
                            onClick = { 
                                onDelete?.invoke()
                                showDeleteConfirm.value = false 
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = error, contentColor = Color.White)
                        ) { Text("Delete") }
    }
}
