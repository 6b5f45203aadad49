/*
 * Draws the leading icon of the payment step's download row: a small orange spinner while the
 * shared downloadingContract flag is true, otherwise a dimmed white download arrow. Because invoke
 * reads the flag's value during composition, Compose redraws the icon whenever the flag flips.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.ui.theme.orange

internal class ContractDownloadIcon(
    internal val downloadingContract: MutableState<Boolean>
) {
   @Composable
   operator fun invoke() {
      if (downloadingContract.value) {
         CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = orange,
            strokeWidth = 2.dp
         )
      } else {
         Icon(
            imageVector = Icons.Default.Download,
            contentDescription = "Download contract",
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = 0.7f)
         )
      }
   }
}
