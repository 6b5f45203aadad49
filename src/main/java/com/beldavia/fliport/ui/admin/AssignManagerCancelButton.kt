/*
 * Shows a Cancel text button that ends a manager assignment by writing null into state the caller
 * owns.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.beldavia.fliport.model.Manager

class AssignManagerCancelButton(
    private val assigningManager: MutableState<Manager?>
) {
    @Composable
    operator fun invoke() {
        // remember reuses one click lambda across recompositions, and repeated clicks just leave
        // the value null.
        TextButton(onClick = remember {
            {
                // Dismisses the manager assignment
                assigningManager.value = null
            }
        }, content = {
            Text("Cancel")
        })
    }
}
