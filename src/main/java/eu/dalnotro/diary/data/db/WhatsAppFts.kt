package eu.dalnotro.diary.data.db

import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.FtsOptions

/**
 * FTS4 mirror of [WhatsAppMessage]. Room keeps it in sync via
 * [@Fts4(contentEntity = ...)].
 * Holds the searchable fields: person, message text and transcription.
 */
@Fts4(contentEntity = WhatsAppMessage::class, tokenizer = FtsOptions.TOKENIZER_UNICODE61)
@Entity(tableName = "whatsapp_messages_fts")
data class WhatsAppFts(
    val person: String,
    val messageText: String,
    val transcriptionText: String?
)
