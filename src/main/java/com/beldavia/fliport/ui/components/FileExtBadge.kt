/*
 * Draws a fixed 40dp rounded orange tile with the extension in a small bold monospace font, so
 * every file row gets a badge of the same size.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.MonoFamily
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.orangeDark

/** A square tile showing a file's extension in capitals, e.g. "PDF". */
@Composable
fun FileExtBadge(ext: String) {
    Box(
        Modifier.size(40.dp).background(orangeContainer, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Upper-casing comes before take(4), so "jpeg" shows as "JPEG" and "xlsxm" is cut to
        // "XLSX"; an empty extension leaves the tile blank.
        Text(ext.uppercase().take(4), color = orangeDark, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = MonoFamily)
    }
}
