/*
 * Stores and queries diary data through one Room database that is opened when the repository is
 * constructed, by default with a passphrase from DbKeyProvider. Diary entries get timestamped
 * inserts and updates, deletion by id, a live Flow of all entries and a word-by-word search whose
 * per-word DAO results are intersected. Chat lines replace the chat table wholesale inside a
 * transaction. Parsed WhatsApp threads are written one row per message, and the messages whose
 * audio file exists are returned for transcription.
 */
package eu.dalnotro.diary.data

import android.content.Context
import androidx.room.withTransaction
import eu.dalnotro.diary.chat.ChatLine
import eu.dalnotro.diary.data.db.ChatRecord
import eu.dalnotro.diary.data.db.ChatRecordDao
import eu.dalnotro.diary.data.db.DbKeyProvider
import eu.dalnotro.diary.data.db.DiaryDatabase
import eu.dalnotro.diary.data.db.Entry
import eu.dalnotro.diary.data.db.EntryDao
import eu.dalnotro.diary.data.db.WhatsAppMessage
import eu.dalnotro.diary.data.db.WhatsAppMessageDao
import eu.dalnotro.diary.import_.ParsedThread
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

/**
 * The factory parameter lets a caller supply a different DiaryDatabase; the default builds one
 * from the passphrase that DbKeyProvider gets or creates.
 */
class DiaryRepository(
    private val context: Context,
    private val databaseFactory: (Context) -> DiaryDatabase = { ctx ->
        val passphrase = DbKeyProvider(ctx).getOrCreatePassphrase()
        DiaryDatabase.build(ctx, passphrase)
    },
) {
    // Built once here, so every DAO this class hands out works on the same database instance.
    private val database: DiaryDatabase = databaseFactory(context)
    private val dao: EntryDao = database.entryDao()
    private val ioScope = CoroutineScope(Dispatchers.IO)

    fun chatRecordDao(): ChatRecordDao = database.chatRecordDao()

    fun whatsAppMessageDao(): WhatsAppMessageDao = database.whatsAppMessageDao()

    /**
     * Persists the parsed import into [WhatsAppMessage], one row per message.
     * Attaches the opus to messages that have one; the rest are "completed".
     * Returns the messages whose opus file exists as (messageId, opusPath).
     */
    suspend fun saveImport(threads: List<ParsedThread>): List<Pair<Long, String>> =
        database.withTransaction {
            // Filled in thread order, then message order within each thread, so the returned pairs
            // follow the import order.
            val needTranscription = mutableListOf<Pair<Long, String>>()
            for (thread in threads) {
                for (pm in thread.messages) {
                    val msgId = whatsAppMessageDao().insert(
                        WhatsAppMessage(
                            threadId = thread.threadId,
                            person = pm.person,
                            messageText = pm.messageText,
                            timestampMs = pm.timestampMs,
                            isFromMe = pm.isFromMe,
                            opusFilePath = pm.opusFileName,
                            transcriptionStatus = if (pm.opusFileName == null) {
                                "completed"
                            } else {
                                "pending"
                            },
                        )
                    )
                    // A message whose opus path is set but whose file is missing is still saved as
                    // "pending", yet it is left out of the returned list.
                    val path = pm.opusFileName?.takeIf { File(it).isFile }
                    if (path != null) {
                        needTranscription.add(msgId to path)
                    }
                }
            }
            needTranscription
        }

    suspend fun saveChats(lines: List<ChatLine>) {
        database.withTransaction {
            // Clearing and inserting in one transaction leaves the table holding exactly these
            // lines, or unchanged if either step fails; an empty list just empties it.
            chatRecordDao().clear()
            chatRecordDao().insertAll(
                lines.map { line ->
                    ChatRecord(
                        speaker = line.speaker,
                        name = line.name,
                        text = line.text,
                        isError = line.isError,
                    )
                }
            )
        }
    }

    // createdAt and updatedAt share one timestamp, so a new entry starts out with both times
    // equal.
    suspend fun add(title: String, body: String): Long {
        val now = System.currentTimeMillis()
        return dao.insert(Entry(title = title, body = body, createdAt = now, updatedAt = now))
    }

    // The copy carries the fresh updatedAt, while the caller's entry object keeps its old value.
    suspend fun update(entry: Entry): Int = dao.update(entry.copy(updatedAt = System.currentTimeMillis()))

    suspend fun delete(id: Long): Int = dao.deleteById(id)

    fun observeAll(): Flow<List<Entry>> = dao.observeAll()

    // buildSearchTerms joins only non-empty words with single spaces, so a non-blank result splits
    // into at least one term and reduce always has a first list. For "coffee run", the entries
    // found for "coffee" are kept only if the search for "run" also returns them, in the order of
    // the first word's results.
    suspend fun search(text: String): List<Entry> {
        val searchTerms = buildSearchTerms(text)
        // A blank query never reaches the DAO, so input like "!!" returns an empty list.
        // Each word is looked up on its own; an entry is found when every word matches, newest first.
        return if (searchTerms.isBlank()) emptyList() else searchTerms.split(" ").map { dao.search(it) }
            .reduce { found, next -> found.filter { entry -> next.any { it.id == entry.id } } }
    }

    private fun buildSearchTerms(text: String): String {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return ""
        // Keep the letters and digits of each word, each for its own EntryDao substring match:
        // "coffee, run!" -> "coffee run"
        return trimmed
            .split("\\s+".toRegex())
            .map { it.replace("[^\\p{L}\\p{N}]".toRegex(), "") }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }
}
