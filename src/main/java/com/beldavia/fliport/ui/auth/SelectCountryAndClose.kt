package com.beldavia.fliport.ui.auth

import androidx.compose.runtime.MutableState

// Selects the country and closes the dial-code picker.
internal fun selectCountryAndClose(
    onCountry: (Country) -> Unit,
    country: Country,
    showCountryPicker: MutableState<Boolean>,
): () -> Unit = {
    onCountry(country)
    showCountryPicker.value = false
}
