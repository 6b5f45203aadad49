/*
 * Renders a scrollable card listing remembered accounts, where each row offers a one-tap sign-in
 * and a remove button. The class holds UI state and collaborators handed in by its caller. When a
 * row is clicked, it forwards all of them, plus the tapped account, to quickSignIn. Because invoke
 * reads rememberedAccounts.value, the list recomposes whenever that state changes.
 */
package com.beldavia.fliport.ui.auth

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.data.RememberedAccount
import com.beldavia.fliport.ui.components.ProfileAvatar
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Callers build it with their own state holders and then call it like a composable through invoke.
 * The MutableState fields belong to the caller, so any writes quickSignIn makes to them reach the
 * surrounding screen.
 */
@Suppress("FunctionNaming")
internal class RememberedAccountsPicker(
    private val rememberedAccounts: State<List<RememberedAccount>>,
    private val scope: CoroutineScope,
    private val viewModel: AuthViewModel,
    private val context: Context,
    private val googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val showAllRemembered: MutableState<Boolean>,
    private val identity: MutableState<String>,
    private val checking: MutableState<Boolean>,
    private val adminEmailHint: MutableState<String>,
    private val isManagerMode: MutableState<Boolean>,
    private val isAdminMode: MutableState<Boolean>,
) {
    /**
     * Draws a heading, then one row and divider per account. With an empty list, only the heading
     * appears.
     */
    @Composable
    operator fun invoke() {
        // Cap the card height at 420dp and let the account list scroll.
        Column(
            modifier =
                Modifier
                    .padding(16.dp)
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Choose an account",
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // The whole row width is clickable and starts a quick sign-in. The handler captures
            // acc, so each row acts on its own entry.
            rememberedAccounts.value.forEach { acc ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable { quickSignIn(scope, showAllRemembered, identity, checking, viewModel, adminEmailHint, isManagerMode, isAdminMode, context, googleSignInLauncher, acc) }
                            .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Accounts with a blank name fall back to their email. For example, a name of
                    // "  " shows the email in both the avatar and the title line.
                    val displayName = acc.name.ifBlank { acc.email }
                    ProfileAvatar(
                        name = displayName,
                        email = acc.email,
                        photoUrl = acc.photoUrl,
                        sizeDp = 36,
                    )
                    // Weight 1 lets the text column fill the space between the 36dp avatar and the
                    // 32dp button, which pushes the button to the row's end. maxLines = 1 keeps
                    // long names and emails from making the row taller.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(displayName, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                        Text(acc.email, color = inkMute, fontSize = 11.sp, maxLines = 1)
                    }
                    // The remove button has its own click handler, separate from the row's sign-in
                    // click, and passes only the email to the view model.
                    IconButton(onClick = { viewModel.forgetAccount(acc.email) }, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Outlined.Close, "Remove", tint = inkMute)
                    }
                }
                // A divider follows every row, including the last.
                HorizontalDivider(color = border)
            }
        }
    }
}
