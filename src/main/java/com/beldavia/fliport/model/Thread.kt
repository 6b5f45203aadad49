package com.beldavia.fliport.model

import com.google.firebase.Timestamp

// Chat thread between a client and the admin.
data class Thread(
    val id: String = "",
    val participantIds: List<String> = emptyList(),
    val participantNames: List<String> = emptyList(),
    val lastMessage: String = "",
    val lastMessageTime: Timestamp = Timestamp.now(),
    val unreadCount: Int = 0,
    val clientUnreadCount: Int = 0,
    val clientId: String = "",
    val clientName: String = "",
)
