/*
 * Puts the Lenco payment settings inside a SectionCard by forwarding the caller's seven
 * MutableState holders to LencoPaymentSection unchanged. The card keeps no state of its own.
 * Because the holders are passed rather than their values, any write made through them lands in
 * the caller's state.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.ui.components.SectionCard

@Composable
internal fun AdminSettingsScreenLencoSectionCard(
    lencoEnabled: MutableState<Boolean>,
    lencoPublicKey: MutableState<String>,
    lencoSecretKey: MutableState<String>,
    lencoDepositAmount: MutableState<String>,
    showLencoSecret: MutableState<Boolean>,
    lencoCurrency: MutableState<String>,
    lencoChannels: MutableState<Set<String>>,
) {
    SectionCard {
        // Arguments are passed by name, so reordering parameters here or in LencoPaymentSection
        // cannot silently swap same-typed strings such as the public and secret keys.
        LencoPaymentSection(
            lencoEnabled =
                lencoEnabled,
            lencoPublicKey =
                lencoPublicKey,
            lencoSecretKey =
                lencoSecretKey,
            lencoDepositAmount =
                lencoDepositAmount,
            showLencoSecret =
                showLencoSecret,
            lencoCurrency =
                lencoCurrency,
            lencoChannels =
                lencoChannels,
        )
    }
}
