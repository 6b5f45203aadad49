package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.ui.theme.border

/** The thin line between the cards of one client's quote folder. */
@Composable
internal fun FolderDivider() {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 14.dp), color = border)
}
