/*
 * Wraps a Material 3 Button with the brand orange container, black content, 12dp corners and a
 * single-line semibold label; the click, modifier and enabled flag pass straight through.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.orange

/** The main call-to-action button: black text on the brand orange. */
@Composable
fun OrangeButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Only the enabled colours are set here, so a disabled button falls back to the ButtonDefaults
    // disabled colours and ignores clicks.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
    ) {
        // maxLines = 1 clips a long label rather than wrapping it, so the button keeps its height.
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
