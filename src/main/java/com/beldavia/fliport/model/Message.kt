/*
 * Holds one chat message as a record mapped to Firestore, carrying text, file fields, voice-note
 * audio data, delivery and read flags, and edit, delete and pin state.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

/**
 * Every property has a default, so Firestore can build the class through its no-argument
 * constructor; arrivedAt alone may be null.
 */
data class Message(
    val id: String = "",
    val threadId: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val text: String = "",
    val fileId: String = "",
    val fileName: String = "",
    val thumbnailUrl: String = "",
    val timestamp: Timestamp = Timestamp.now(),
    val arrivedAt: Timestamp? = null,
    val delivered: Boolean = false,
    val read: Boolean = false,
    val projectId: String = "",

    /*
     * Voice note.
     * The field is stored in Firestore as "voiceNote".
     */
    @field:PropertyName("voiceNote")
    val isVoiceNote: Boolean = false,

    val voiceDurationMs: Long = 0L,
    val voiceWaveform: List<Int> = emptyList(),

    val deleted: Boolean = false,
    val edited: Boolean = false,
    val pinned: Boolean = false
)
