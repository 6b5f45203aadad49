package com.beldavia.fliport.ui.auth

/**
 * A country for the phone number: its name, ISO 3166 code and international dial code. The flag
 * emoji is built from the two code letters.
 */
data class Country(val name: String, val code: String, val dialCode: String) {
    val flag: String
        get() = code.uppercase().map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
}

// Zambia leads: the studio works under Zambian law and bills in Kwacha.
val COUNTRIES: List<Country> = listOf(
    Country("Zambia", "ZM", "+260"),
    Country("Angola", "AO", "+244"),
    Country("Botswana", "BW", "+267"),
    Country("Democratic Republic of the Congo", "CD", "+243"),
    Country("Eswatini", "SZ", "+268"),
    Country("Ghana", "GH", "+233"),
    Country("Kenya", "KE", "+254"),
    Country("Lesotho", "LS", "+266"),
    Country("Malawi", "MW", "+265"),
    Country("Mozambique", "MZ", "+258"),
    Country("Namibia", "NA", "+264"),
    Country("Nigeria", "NG", "+234"),
    Country("Rwanda", "RW", "+250"),
    Country("South Africa", "ZA", "+27"),
    Country("Tanzania", "TZ", "+255"),
    Country("Uganda", "UG", "+256"),
    Country("Zimbabwe", "ZW", "+263"),
    Country("Egypt", "EG", "+20"),
    Country("Ethiopia", "ET", "+251"),
    Country("United Arab Emirates", "AE", "+971"),
    Country("India", "IN", "+91"),
    Country("China", "CN", "+86"),
    Country("Australia", "AU", "+61"),
    Country("United Kingdom", "GB", "+44"),
    Country("Ireland", "IE", "+353"),
    Country("France", "FR", "+33"),
    Country("Germany", "DE", "+49"),
    Country("Netherlands", "NL", "+31"),
    Country("Portugal", "PT", "+351"),
    Country("Canada", "CA", "+1"),
    Country("United States", "US", "+1"),
    Country("Brazil", "BR", "+55"),
)
