/*
 * Fills a button's row with a drawing icon, an 8dp gap and a label. signaturePreviewModel is typed
 * Any? and only its nullness is read, so a caller passing an empty string still gets the replace
 * label.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The signature button's label: replace when a signature is shown, upload when there is none. */
@Composable
internal fun RowScope.AdminSettingsSignatureButtonContent(signaturePreviewModel: Any?) {
    Icon(Icons.Default.Draw, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(if (signaturePreviewModel != null) "Replace signature" else "Upload signature")
}
