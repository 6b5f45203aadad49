package com.beldavia.fliport.viewmodel

/** The studio's WhatsApp contact number, as the admin stored it in settings. */
data class WhatsAppNumber(val number: String = "") {
    companion object {
        fun fromFirestoreString(s: String): WhatsAppNumber = WhatsAppNumber(s.trim())
    }
}
