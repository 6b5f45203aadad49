package com.beldavia.fliport.ui.components

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Called inside a Dialog's content: stretches the dialog's window over the whole screen and paints
 * its status and navigation bars in color.
 */
@Composable
fun FullScreenDialogWindow(color: Color) {
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window ?: return
    SideEffect {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        @Suppress("DEPRECATION")
        window.statusBarColor = color.toArgb()
        @Suppress("DEPRECATION")
        window.navigationBarColor = color.toArgb()
    }
}
