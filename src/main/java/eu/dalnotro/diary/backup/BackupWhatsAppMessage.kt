/*
 * Serializable backup record of one WhatsApp message, with its transcription state and optional
 * base64 audio.
 */
package eu.dalnotro.diary.backup

import kotlinx.serialization.Serializable

/**
 * Only opusBase64 has a default, so decoding accepts input missing that field and leaves it null.
 */
@Serializable
data class BackupWhatsAppMessage(
    val threadId: String,
    val person: String,
    val messageText: String,
    val timestampMs: Long,
    val isFromMe: Boolean,
    val transcriptionStatus: String,
    val transcriptionText: String?,
    val opusBase64: String? = null,
)
