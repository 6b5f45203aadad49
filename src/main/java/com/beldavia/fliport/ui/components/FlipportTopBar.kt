/*
 * Gives each screen the same Material3 top app bar, whose back button only calls onBack, so each
 * caller decides what going back does. The opt-in is needed because TopAppBar is marked
 * experimental.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.pageBg

/** A screen's top bar: a back arrow and a bold title on the page background. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FlipportTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title, fontWeight = FontWeight.Bold, color = ink) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The auto-mirrored arrow points the other way in right-to-left layouts; "Back" is
                // what screen readers announce.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = ink)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = pageBg),
    )
}
