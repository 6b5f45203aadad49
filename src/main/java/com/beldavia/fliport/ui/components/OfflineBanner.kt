/*
 * Draws a full-width strip in the theme's error colour reading "No internet connection" when
 * isOnline is false, and nothing at all when it is true.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.error

/**
 * A strip across the top of the screen while the device has no connection. Nothing is drawn while
 * online.
 */
@Composable
fun OfflineBanner(isOnline: Boolean, modifier: Modifier = Modifier) {
    // Returning before any Text is emitted means the banner takes no layout space while online, so
    // screens can always place it above their content.
    if (isOnline) return
    // statusBarsPadding comes after background, so the error colour fills the area behind the
    // status bar while the text sits below it with 6dp above and below.
    Text(
        "No internet connection",
        modifier = modifier
            .fillMaxWidth()
            .background(error)
            .statusBarsPadding()
            .padding(vertical = 6.dp),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}
