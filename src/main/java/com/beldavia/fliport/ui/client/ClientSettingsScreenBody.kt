/*
 * Renders the password section of a client settings screen, where a signed-in user sets, changes
 * or resets a password. All state is hoisted: the caller passes the field texts, show/hide toggles
 * and banner flags as MutableState, plus values it has already derived (errorMsg, canSave,
 * isLoading, mismatch), and this code only reads them or writes back through them. Editing either
 * field writes the new text, hides the success banner and calls authViewModel.clearError(true).
 * Save sends the new password to authViewModel.setPassword. Reset only raises showResetConfirm,
 * and nothing here reads that flag or performs the reset.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.viewmodel.AuthViewModel

/**
 * No validation happens here: mismatch, canSave and isLoading are used exactly as the caller gives
 * them, so a rule such as minimum length or matching confirmation must be folded into canSave
 * upstream. currentUser is read twice, once for the masked row and once for the reset button, and
 * both reads apply the same null and hasPassword test.
 */
@Composable
internal fun ClientSettingsScreenBody(
    errorMsg: String?,
    authViewModel: AuthViewModel,
    canSave: Boolean,
    isLoading: Boolean,
    currentUser: State<AppUser?>,
    passwordChanged: MutableState<Boolean>,
    passwordReset: MutableState<Boolean>,
    newPassword: MutableState<String>,
    showNew: MutableState<Boolean>,
    mismatch: Boolean,
    confirmPassword: MutableState<String>,
    showConfirm: MutableState<Boolean>,
    showResetConfirm: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = "Set / Change Password",
            color = ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Set a password to enable secure sign-in. Once set, you'll need to enter it each time you sign in.",
            color = inkDim,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
        // Only shown once the user already has a password
        val signedInUser = currentUser.value
        // A null user, for example before the account is loaded, hides the row just as hasPassword
        // = false does.
        if (signedInUser != null) {
            if (signedInUser.hasPassword) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Current Password",
                        color = inkDim,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // Always ten bullets, whatever the real password's length, so the row reveals
                    // nothing about the stored value.
                    Text(
                        text = "\u2022".repeat(10),
                        color = ink,
                        fontSize = 16.sp,
                        letterSpacing = 2.sp,
                    )
                }
            }
        }

        HorizontalDivider(
            color = border,
        )
        // Shown while passwordChanged is true; both field editors set it back to false, so the
        // banner disappears on the first keystroke after a save.
        AnimatedVisibility(
            visible = passwordChanged.value,
        ) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = orange.copy(alpha = 0.08f),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = "✓ Password changed successfully",
                    color = ink,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
        // The reset banner is driven only by passwordReset, which neither field editor changes, so
        // it stays visible while the user types until the caller clears it.
        AnimatedVisibility(
            visible = passwordReset.value,
        ) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = orange.copy(alpha = 0.08f),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = "✓ Password reset. You won't be able to authorize using password now.",
                    color = ink,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
        // Visibility follows errorMsg alone, so any non-null message, even an empty one, opens
        // this block.
        AnimatedVisibility(
            visible = errorMsg != null,
        ) {
            Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
            )
            {
                // The empty fallback is needed because AnimatedVisibility keeps the content
                // composed during its exit animation, when errorMsg may already be null.
                Text(
                    text = errorMsg ?: "",
                    color = error,
                    fontSize = 12.sp,
                )
            }
        }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = "New Password",
                color = inkDim,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            // Each keystroke does three things in order: store the text, drop the success banner,
            // and ask the view model to clear its error, so a stale error is not shown against new
            // input.
            OutlinedTextField(
                value = newPassword.value,
                onValueChange = { newPassword.value = it; passwordChanged.value = false; authViewModel.clearError(true) },
                modifier = Modifier
                    .fillMaxWidth(),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = orange,
                    cursorColor = orange,
                    unfocusedBorderColor = border,
                    focusedTextColor = ink,
                    unfocusedTextColor = ink,
                ),
                enabled = isLoading.not(),
                shape = RoundedCornerShape(12.dp),
                visualTransformation = if (showNew.value) VisualTransformation.None else PasswordVisualTransformation(),
                placeholder = {
                    Text(
                        text = "Enter new password",
                        color = inkDim,
                    )
                },
                trailingIcon = {
                    TextButton(
                        onClick = {
                            showNew.value = showNew.value.not()
                        }
                    ) {
                        // The label reads the same showNew flag that picks the visual
                        // transformation, so "Show" means the text is masked and "Hide" means it
                        // is visible.
                        Text(
                            text = if (showNew.value) "Hide" else "Show",
                            color = inkDim,
                            fontSize = 13.sp,
                        )
                    }
                },
            )
        }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = "Confirm Password",
                color = inkDim,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            // Behaves like the new-password field, except that isError = mismatch switches the
            // border to errorBorderColor. Editing here also clears passwordChanged and the
            // view-model error.
            OutlinedTextField(
                value = confirmPassword.value,
                onValueChange = { confirmPassword.value = it; passwordChanged.value = false; authViewModel.clearError(true) },
                modifier = Modifier
                    .fillMaxWidth(),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = orange,
                    cursorColor = orange,
                    unfocusedBorderColor = border,
                    focusedTextColor = ink,
                    unfocusedTextColor = ink,
                    errorBorderColor = error,
                ),
                enabled = isLoading.not(),
                isError = mismatch,
                shape = RoundedCornerShape(12.dp),
                visualTransformation = if (showConfirm.value) VisualTransformation.None else PasswordVisualTransformation(),
                placeholder = {
                    Text(
                        text = "Re-enter new password",
                        color = inkDim,
                    )
                },
                trailingIcon = {
                    TextButton(
                        onClick = {
                            showConfirm.value = showConfirm.value.not()
                        }
                    ) {
                        Text(
                            text = if (showConfirm.value) "Hide" else "Show",
                            color = inkDim,
                            fontSize = 13.sp,
                        )
                    }
                },
            )
            // The inline message uses the same mismatch value as the red border, so the two always
            // appear and disappear together.
            if (mismatch) {
                Text(
                    text = "Passwords don't match",
                    color = error,
                    fontSize = 12.sp,
                )
            }
        }
        // Only newPassword.value is sent; the confirmation text is never passed on, so agreement
        // between the two fields is enforced only through the caller's canSave. The button's
        // enabled state also ignores isLoading, so whether it stays disabled during a save depends
        // on how canSave is computed.
        Button(
            onClick = {
                authViewModel.setPassword(newPassword.value)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = canSave,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = orange,
                contentColor = Color.Black,
                disabledContainerColor = orange.copy(alpha = 0.4f),
                disabledContentColor = Color.Black.copy(alpha = 0.5f),
            ),
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = 0.dp,
            ),
            content = { SetPasswordButtonLabel(isLoading) }
        )
        // Same test as the masked row: with a null user or hasPassword = false there is nothing to
        // reset, so the button is not composed.
        val user = currentUser.value
        if (user != null) {
            if (user.hasPassword) {
                // Disabled while isLoading, unlike Save, which relies on canSave. Clicking only
                // sets showResetConfirm to true. The confirmation step and the call that clears
                // the password are not made here.
                OutlinedButton(
                    onClick = { showResetConfirm.value = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = isLoading.not(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = error,
                    ),
                    border = BorderStroke(1.dp, error.copy(alpha = 0.4f)),
                    content = {
                        Text(
                            text = "Reset Password",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    },
                )
            }
        }
    }
}

/**
 * Label switches to "Saving…" while isLoading is true. It is extracted so the Button's content
 * lambda stays a single call.
 */
@Composable
private fun SetPasswordButtonLabel(isLoading: Boolean) {
    Text(
        text = if (isLoading) "Saving…" else "Save Password",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
