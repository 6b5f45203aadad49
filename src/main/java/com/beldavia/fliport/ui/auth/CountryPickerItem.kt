/*
 * One selectable row of the country list. It is highlighted when its country equals the current
 * selection. Its click handler comes from selectCountryAndClose, given the callback, this country
 * and the picker's flag. That call runs during composition and returns the function used as
 * onClick.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orangeContainer

/** One country row of the picker: flag, name and dial code. A tap selects it and closes the picker. */
@Composable
internal fun CountryPickerItem(
    country: Country,
    selectedCountry: Country,
    onCountry: (Country) -> Unit,
    showCountryPicker: MutableState<Boolean>,
) {
    // clip comes before background, so the highlight and the ripple get rounded corners. padding
    // comes after clickable, so the whole padded area accepts taps. The selection test uses data
    // class equality on name, code and dial code. Canada and the United States share +1 but differ
    // in name and code, so only one of them is highlighted.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (country == selectedCountry) orangeContainer else Color.Transparent)
            .clickable(onClick = selectCountryAndClose(onCountry, country, showCountryPicker))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(country.flag, fontSize = 18.sp)
        // weight(1f) gives the name the leftover width and pushes the dial code to the row's end.
        Text(country.name, color = ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(country.dialCode, color = inkMute, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
