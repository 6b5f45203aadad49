package com.beldavia.fliport.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.orangeDark

/**
 * A round avatar of sizeDp. It shows the initials of the name (or of the email when the name is
 * blank), and the photo drawn over them when photoUrl is set.
 */
@Composable
fun ProfileAvatar(name: String, email: String, photoUrl: String, sizeDp: Int) {
    // "Ada Lovelace" gives "AL", "ada@x.com" gives "A".
    val initials = name.ifBlank { email }.trim().split(" ").filter { it.isNotEmpty() }
        .take(2).joinToString("") { it.first().uppercase() }
    Box(
        Modifier.size(sizeDp.dp).clip(CircleShape).background(orangeContainer),
        contentAlignment = Alignment.Center,
    ) {
        Text(initials, color = orangeDark, fontSize = (sizeDp * 0.38f).sp, fontWeight = FontWeight.Bold)
        if (photoUrl.isNotBlank()) {
            AsyncImage(
                model = photoUrl,
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
