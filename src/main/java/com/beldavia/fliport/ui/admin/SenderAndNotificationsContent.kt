/*
 * Builds an admin settings section for email notifications in Compose, drawn entirely from state
 * holders that the caller passes in. The class keeps no state of its own: each switch and text
 * field reads a MutableState's value and writes user edits straight back to it, so the caller owns
 * the values and the writes drive recomposition. Content is an extension on ColumnScope, so it has
 * to be called from inside a Column with an instance of the class in scope. With the master switch
 * off only its row is shown; turning it on reveals the sender fields and the per-event switches,
 * each built with the private EmailToggle row.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange

/**
 * The class only reads these states' values during composition and assigns them in callbacks, so
 * hiding a section never resets anything: turning the master switch off leaves the sender fields
 * and every per-event flag as they were.
 */
class SenderAndNotificationsContent(
    private val emailNotificationsEnabled: MutableState<Boolean>,
    private val emailFromName: MutableState<String>,
    private val emailFromAddress: MutableState<String>,
    private val notifyAdminOnSignup: MutableState<Boolean>,
    private val notifyAdminOnMessage: MutableState<Boolean>,
    private val notifyAdminOnFile: MutableState<Boolean>,
    private val notifyAdminOnPayment: MutableState<Boolean>,
    private val notifyClientActivation: MutableState<Boolean>,
    private val notifyClientMessage: MutableState<Boolean>,
    private val notifyClientTask: MutableState<Boolean>,
    private val notifyClientFile: MutableState<Boolean>,
    private val notifyClientInvoice: MutableState<Boolean>
) {
    /**
     * As a member extension, the caller needs both the instance as a receiver, for example through
     * with(content) { Content() }, and a ColumnScope receiver.
     */
    @Composable
    fun ColumnScope.Content() {
        // Zero spacing here, so the gaps between the top row, the divider and the details block
        // come only from their own padding.
        Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
            // ── Enable toggle ─────────────────────────────────────────────────
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The weight lets the Switch measure first and gives the text the remaining width,
                // so a long description wraps instead of pushing the switch off the row.
                Column(Modifier.weight(1f).padding(end = 12.dp)) {
                    Text("Email Notifications", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Send automated emails on key events. Requires Firebase Trigger Email extension.",
                        color = inkDim, fontSize = 12.sp, lineHeight = 17.sp
                    )
                }
                // Writing the new value into the shared state is what shows or hides the rest of
                // the section on the next recomposition.
                Switch(
                    checked = emailNotificationsEnabled.value,
                    onCheckedChange = { emailNotificationsEnabled.value = it },
                    colors = SwitchDefaults.colors(checkedThumbColor = orange, checkedTrackColor = orange.copy(alpha = 0.35f))
                )
            }

            // Returns from the outer Column's lambda, so nothing below is composed while the flag
            // is false. Because the flag is read here, flipping it recomposes this block.
            if (!emailNotificationsEnabled.value) return@Column

            // Drawn only when notifications are on, so there is no trailing divider under the
            // switch when the section is collapsed.
            HorizontalDivider(color = border)

            // The 14.dp spacing applies between every child, including the dividers, so each
            // divider sits 14.dp below the toggle above it and 14.dp above the one below.
            Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // ── Info box ──────────────────────────────────────────────────
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFF0F9FF))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The icon is decorative, so its content description is null and screen
                    // readers read only the text beside it.
                    Icon(Icons.Default.Info, null, tint = Color(0xFF0369A1), modifier = Modifier.size(16.dp).padding(top = 1.dp))
                    Text(
                        "Install \"Trigger Email from Firestore\" from Firebase Extensions marketplace, " +
                        "then configure your SMTP below.",
                        color = Color(0xFF075985), fontSize = 12.sp, lineHeight = 17.sp
                    )
                }

                // ── Sender identity ───────────────────────────────────────────
                Text("SENDER DETAILS", color = inkMute, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                // Every keystroke is stored unchanged; nothing here trims or validates, so an
                // empty or malformed name or address stays in the state exactly as typed.
                FlipportTextField(emailFromName.value, { emailFromName.value = it }, "Sender name (e.g. Alex @ Acme Design)")
                FlipportTextField(emailFromAddress.value, { emailFromAddress.value = it }, "Sender email address")

                // ── Admin notifications ───────────────────────────────────────
                Text("NOTIFY YOU WHEN", color = inkMute, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                // Four admin events, each passing its current value and a lambda that writes the
                // new one; dividers go only between rows, not after the last.
                EmailToggle("New client sign-up", "Email sent to admin emails list", notifyAdminOnSignup.value) { notifyAdminOnSignup.value = it }
                HorizontalDivider(color = border)
                EmailToggle("New message from client", "Email sent to admin emails list", notifyAdminOnMessage.value) { notifyAdminOnMessage.value = it }
                HorizontalDivider(color = border)
                EmailToggle("Client uploads a file", "Email sent to admin emails list", notifyAdminOnFile.value) { notifyAdminOnFile.value = it }
                HorizontalDivider(color = border)
                EmailToggle("Payment received", "Email sent to admin emails list", notifyAdminOnPayment.value) { notifyAdminOnPayment.value = it }

                // ── Client notifications ──────────────────────────────────────
                Text("NOTIFY CLIENT WHEN", color = inkMute, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                // Same pattern for five client events, with the same divider rule.
                EmailToggle("Account activated", "Welcome email sent to client", notifyClientActivation.value) { notifyClientActivation.value = it }
                HorizontalDivider(color = border)
                EmailToggle("You send a message", "Email sent to client's inbox", notifyClientMessage.value) { notifyClientMessage.value = it }
                HorizontalDivider(color = border)
                EmailToggle("Task marked complete", "Email sent to client", notifyClientTask.value) { notifyClientTask.value = it }
                HorizontalDivider(color = border)
                EmailToggle("File shared with client", "Email sent to client", notifyClientFile.value) { notifyClientFile.value = it }
                HorizontalDivider(color = border)
                EmailToggle("New invoice created", "Email sent to client", notifyClientInvoice.value) { notifyClientInvoice.value = it }
            }
        }
    }
}

/**
 * A stateless row: it never stores checked itself, so the switch only moves when the caller
 * updates the value it passes back in.
 */
@Composable
private fun EmailToggle(label: String, sub: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    // SpaceBetween together with the weighted text column keeps the switch pinned to the end edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Column(Modifier.weight(1f).padding(end = 8.dp)) {
            Text(label, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(sub, color = inkMute, fontSize = 11.sp)
        }
        // The same colours as the master switch, so every switch in the section looks alike when
        // on.
        Switch(
            checked = checked,
            onCheckedChange = onChecked,
            colors = SwitchDefaults.colors(checkedThumbColor = orange, checkedTrackColor = orange.copy(alpha = 0.35f))
        )
    }
}
