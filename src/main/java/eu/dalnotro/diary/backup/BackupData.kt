/*
 * Holds a whole backup as one serializable record; omitted fields fall back to version 1 and empty
 * lists.
 */
package eu.dalnotro.diary.backup

import eu.dalnotro.diary.data.db.ChatRecord
import kotlinx.serialization.Serializable

@Serializable
data class BackupData(
    val version: Int = 1,
    val entries: List<BackupEntry> = emptyList(),
    val whatsAppMessages: List<BackupWhatsAppMessage> = emptyList(),
    val chats: List<ChatRecord> = emptyList()
)
