package com.beldavia.fliport.ui.auth

import androidx.compose.runtime.MutableState

// Selects the country and closes the dial-code picker.
internal fun selectCountryAndClose(
    onCountry: (Country) -> Unit,
    c: Country,
    showDial: MutableState<Boolean>,
): () -> Unit = {
    onCountry(c)
    showDial.value = false
}
