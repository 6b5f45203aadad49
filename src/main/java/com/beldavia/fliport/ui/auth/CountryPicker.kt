/*
 * Shows a country chooser: a padded column with a bold heading above a scrollable list built from
 * COUNTRIES. Each row is drawn by CountryPickerItem, which receives the current selection, the
 * onCountry callback and the shared picker visibility flag.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.ink

@Composable
internal fun CountryPicker(
    selectedCountry: Country,
    onCountry: (Country) -> Unit,
    showCountryPicker: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Select Country", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // The fixed 400dp height bounds the lazy list, so a long country list scrolls inside this
        // area instead of growing the column.
        LazyColumn(modifier = Modifier.height(400.dp)) {
            // One row per COUNTRIES entry, in list order; no key is given, so rows are tracked by
            // position.
            items(COUNTRIES) { country ->
                CountryPickerItem(country, selectedCountry, onCountry, showCountryPicker)
            }
        }
    }
}
