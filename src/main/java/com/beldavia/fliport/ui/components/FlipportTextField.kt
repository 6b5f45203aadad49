/*
 * Wraps Material3's OutlinedTextField so that forms share one full-width field with 12dp corners
 * and theme colours. The state stays with the caller, who passes the value and gets each edit back
 * through onValueChange.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange

/**
 * The app's full-width text field with the orange focus styling. A blank label or placeholder is
 * left out; isPassword masks the text.
 */
@Composable
fun FlipportTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "",
    placeholder: String = "",
    singleLine: Boolean = true,
    isPassword: Boolean = false,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = if (label.isNotEmpty()) ({ Text(label) }) else null,
        placeholder = if (placeholder.isNotEmpty()) ({ Text(placeholder) }) else null,
        trailingIcon = trailingIcon,
        singleLine = singleLine,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = ink,
            unfocusedTextColor = ink,
            focusedBorderColor = orange,
            unfocusedBorderColor = border,
            focusedLabelColor = orange,
            unfocusedLabelColor = inkMute,
            unfocusedPlaceholderColor = inkMute,
            focusedPlaceholderColor = inkMute,
            cursorColor = orange,
        ),
    )
}
