package eu.dalnotro.diary.backup

import android.util.Base64
import eu.dalnotro.diary.data.db.DiaryDatabase
import eu.dalnotro.diary.data.db.Entry
import eu.dalnotro.diary.data.db.EntryDao
import eu.dalnotro.diary.data.db.WhatsAppMessage
import eu.dalnotro.diary.data.db.WhatsAppMessageDao
import java.io.File
import java.util.UUID

/**
 * Puts a decoded backup back into the database; the caller holds the transaction. Audio kept in
 * the backup is written to a new file in the app's storage, and the message points at that file.
 */
internal suspend fun restoreBackup(
    database: DiaryDatabase,
    data: BackupData,
    entriesDao: EntryDao,
    whatsAppDao: WhatsAppMessageDao,
    backupManager: EncryptedBackupManager,
) {
    for (entry in data.entries) {
        entriesDao.insert(
            Entry(title = entry.title, body = entry.body, createdAt = entry.createdAt, updatedAt = entry.updatedAt)
        )
    }
    val audioDir = File(backupManager.context.filesDir, "restored-audio")
    whatsAppDao.insertAll(
        data.whatsAppMessages.map { msg ->
            val path = msg.opusBase64?.let { audio ->
                audioDir.mkdirs()
                File(audioDir, "${UUID.randomUUID()}.opus")
                    .apply { writeBytes(Base64.decode(audio, Base64.NO_WRAP)) }
                    .absolutePath
            }
            WhatsAppMessage(
                threadId = msg.threadId,
                person = msg.person,
                messageText = msg.messageText,
                timestampMs = msg.timestampMs,
                isFromMe = msg.isFromMe,
                opusFilePath = path,
                transcriptionStatus = msg.transcriptionStatus,
                transcriptionText = msg.transcriptionText,
            )
        }
    )
    // Records keep their ids, so insertAll replaces a chat line that is already there.
    database.chatRecordDao().insertAll(data.chats)
}
