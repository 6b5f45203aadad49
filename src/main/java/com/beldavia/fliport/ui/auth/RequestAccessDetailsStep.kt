/*
 * First step of the request-access form. The caller owns every field value and the error text,
 * passing them in with change callbacks. The only local state is whether the country dialog is
 * open. Tapping the flag and dial code opens a Dialog hosting CountryPicker, which receives the
 * current country, onCountryChange and the open flag. Continue calls onSubmit as-is, and any
 * validation message comes back through error.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute

/**
 * Step 1 of the request-access wizard: the client's name, email and brand, and a phone number
 * whose country comes from the full country picker.
 */
@Composable
internal fun RequestAccessDetailsStep(
    fullName: String,
    onFullNameChange: (String) -> Unit,
    email: String,
    onEmailChange: (String) -> Unit,
    brandName: String,
    onBrandNameChange: (String) -> Unit,
    country: Country,
    onCountryChange: (Country) -> Unit,
    phone: String,
    onPhoneChange: (String) -> Unit,
    error: String,
    onSubmit: () -> Unit,
    onBackToGate: () -> Unit,
) {
    // Held with remember, not rememberSaveable, so an open picker closes when the activity is
    // recreated, for example on rotation.
    val showCountryPicker = remember { mutableStateOf(false) }
    if (showCountryPicker.value) {
        // Tapping outside the dialog or pressing back clears the flag, which closes the picker
        // without changing the country.
        Dialog(onDismissRequest = { showCountryPicker.value = false }) {
            SectionCard { CountryPicker(country, onCountryChange, showCountryPicker) }
        }
    }
    SectionCard {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Your details", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            FlipportTextField(fullName, onFullNameChange, label = "Full name")
            FlipportTextField(email, onEmailChange, label = "Email")
            FlipportTextField(brandName, onBrandNameChange, label = "Brand or company name")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // This label is the only way to open the picker. padding comes after clickable, so
                // the 8dp margin is part of the tap target.
                Text(
                    "${country.flag} ${country.dialCode}",
                    color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { showCountryPicker.value = true }.padding(8.dp),
                )
                // The Column's weight lets the phone field fill the rest of the row. The number is
                // passed on as typed, and the dial code is not added to it here.
                Column(Modifier.weight(1f)) { FlipportTextField(phone, onPhoneChange, label = "Phone number") }
            }
            Text(country.name, color = inkMute, fontSize = 12.sp)
            // A blank error shows nothing. The colour is written fully qualified because the error
            // parameter shadows the plain name.
            if (error.isNotBlank()) Text(error, color = com.beldavia.fliport.ui.theme.error, fontSize = 12.sp)
            OrangeButton("Continue", onSubmit, Modifier.fillMaxWidth())
            TextButton(onClick = onBackToGate, modifier = Modifier.fillMaxWidth()) { Text("Back to sign in", color = inkMute) }
        }
    }
}
