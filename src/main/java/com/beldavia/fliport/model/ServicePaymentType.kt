package com.beldavia.fliport.model

/** A service is paid once, or every month over its cycle. */
enum class ServicePaymentType {
    ONE_OFF,
    RECURRING_MONTHLY
}

/** The stored payment method values; paymentMethodLabel gives the text shown for each. */
val PAYMENT_METHODS: List<String> = listOf("mobile_money", "bank_transfer", "card", "cash")

fun paymentMethodLabel(method: String): String = when (method) {
    "mobile_money"  -> "Mobile Money"
    "bank_transfer" -> "Bank Transfer"
    "card"          -> "Card"
    "cash"          -> "Cash"
    else            -> method
}
