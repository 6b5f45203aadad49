package com.beldavia.fliport.model

import com.beldavia.fliport.viewmodel.WhatsAppNumber

/**
 * The admin's settings: the studio's Firestore settings merged with the secrets kept on the device
 * (Drive credentials, admin password, Lenco secret key). Every field defaults, so partial settings
 * can be built with named arguments.
 */
data class AdminSettings(
    val studioName: String = "",
    val studioEmail: String = "",
    val studioEmailSecondary: String = "",
    val studioAddress: String = "",
    val adminEmails: List<String> = emptyList(),
    val adminUsername: String = "",
    val adminDisplayName: String = "",
    val adminPhotoUrl: String = "",
    val adminSignatureUrl: String = "",
    val adminPassword: String = "",
    val driveRootFolderId: String = "",
    val driveCredentialsJson: String = "",
    val googleDriveUrl: String = "",
    val googleDriveUser: String = "",
    val googleDrivePassword: String = "",
    val lencoSecretKey: String = "",
    val loginVideoUrl: String = "",
    val loginImageUrl: String = "",
    val welcomeLetterTemplate: String = "",
    val emailFromName: String = "",
    val emailFromAddress: String = "",
    val emailNotificationsEnabled: Boolean = true,
    val notifyAdminOnSignup: Boolean = true,
    val notifyAdminOnPayment: Boolean = true,
    val notifyClientOnActivation: Boolean = true,
    val skipSignupConfirmation: Boolean = false,
    val whatsappNumber: WhatsAppNumber = WhatsAppNumber(),
    // "video" or "image": which login screen background the admin chose; blank before one is chosen.
    val loginMediaType: String = "",
    val notifyAdminOnMessage: Boolean = true,
    val notifyAdminOnFile: Boolean = true,
    val notifyClientOnMessage: Boolean = true,
    val notifyClientOnTask: Boolean = true,
    val notifyClientOnFile: Boolean = true,
    val notifyClientOnInvoice: Boolean = true,
    // Lenco Pay: in-app payments, the signup deposit, and the channels ("card", "mobile-money") offered.
    val lencoEnabled: Boolean = false,
    val lencoPublicKey: String = "",
    val lencoCurrency: String = "ZMW",
    val lencoChannels: List<String> = listOf("card", "mobile-money"),
    val lencoDepositAmount: Double = 0.0
)
