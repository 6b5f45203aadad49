/*
 * Draws the inside of a save button as a spinner or check icon, a 6 dp gap and a label, chosen
 * from two flags fixed at construction, so new values need a new instance.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class CreateServiceSheetSaveButtonContent(private val saving: Boolean, private val
    isEdit: Boolean) {

  @Composable
  fun RowScope.Content() {
    // Both branches are 18 dp square, so the gap and label do not shift when saving toggles.
    if (saving) {
      CircularProgressIndicator(
        color = Color.Black,
        strokeWidth = 2.dp,
        modifier = Modifier.size(18.dp)
      )
    } else {
      Icon(Icons.Filled.Check, null, Modifier.size(18.dp))
    }
    Spacer(Modifier.width(6.dp))
    // Saving takes precedence over isEdit: "Saving…" shows in both modes, otherwise editing reads
    // "Save Changes" and creating reads "Add Service".
    Text(
      if (saving) "Saving…" else (if (isEdit) "Save Changes" else "Add Service"),
      fontWeight = FontWeight.Bold
    )
  }
}
