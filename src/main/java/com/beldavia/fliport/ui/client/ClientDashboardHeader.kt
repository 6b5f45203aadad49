/*
 * Shows the client dashboard's greeting row: a 48 dp avatar beside a bold greeting and a dimmer
 * second line, all read from one nullable user state. Reading the state's value here makes the row
 * recompose when the user changes. While the user is null, every field falls back to an empty
 * string, so the row still lays out.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.ui.components.ProfileAvatar
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim

@Composable
fun LazyItemScope.ClientDashboardHeader(userState: State<AppUser?>) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        ProfileAvatar(
            name = userState.value?.name ?: "",
            email = userState.value?.email ?: "",
            photoUrl = userState.value?.avatarUrl ?: "",
            sizeDp = 48
        )
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Only the text before the first space is used, so "Ana Ruiz" gives "Hello, Ana"; an
            // empty name or a null user gives "Hello, " with nothing after.
            Text("Hello, ${userState.value?.name?.split(" ")?.firstOrNull() ?: ""}", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // An empty company falls back to the e-mail; a missing one shows nothing
            Text(userState.value?.company?.ifEmpty { userState.value?.email } ?: "", color = inkDim, fontSize = 13.sp)
        }
    }
}
