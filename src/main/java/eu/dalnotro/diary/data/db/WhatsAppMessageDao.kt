/*
 * Room queries over imported WhatsApp messages: inserts, FTS-backed search, per-thread reads, and
 * tracking of audio transcription through transcriptionStatus. Pending or failed rows with an
 * opusFilePath are picked by unfinishedAudio and written back through updateTranscription, while
 * observeAudioStatus watches progress.
 */
package eu.dalnotro.diary.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WhatsAppMessageDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: WhatsAppMessage): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(messages: List<WhatsAppMessage>): List<Long>

    /**
     * The FTS table shares rowids with whatsapp_messages, so matching rowids map back to full
     * rows; :query uses FTS4 MATCH syntax, and results come newest first, capped at limit.
     */
    @Query("""
        SELECT * FROM whatsapp_messages
        WHERE rowid IN (
          SELECT rowid FROM whatsapp_messages_fts WHERE whatsapp_messages_fts MATCH :query
        )
        ORDER BY timestampMs DESC
        LIMIT :limit
    """)
    suspend fun search(query: String, limit: Int): List<WhatsAppMessage>

    @Query("SELECT * FROM whatsapp_messages WHERE threadId = :threadId ORDER BY timestampMs ASC")
    suspend fun getThread(threadId: String): List<WhatsAppMessage>

    @Query("SELECT * FROM whatsapp_messages WHERE threadId = :threadId AND person = :person ORDER BY timestampMs ASC")
    suspend fun getThreadByPerson(threadId: String, person: String): List<WhatsAppMessage>

    /**
     * Returns each distinct person value once, in no guaranteed order.
     */
    @Query("SELECT DISTINCT person FROM whatsapp_messages")
    suspend fun listThreads(): List<String>

    @Query("SELECT DISTINCT person FROM whatsapp_messages")
    fun listThreadsAsFlow(): Flow<List<String>>

    fun observeAllThreads(): Flow<List<String>> = listThreadsAsFlow()

    @Query("SELECT * FROM whatsapp_messages ORDER BY timestampMs ASC")
    suspend fun getAllMessages(): List<WhatsAppMessage>

    @Query("SELECT * FROM whatsapp_messages ORDER BY timestampMs DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<WhatsAppMessage>

    /**
     * Picks failed rows as well as pending ones; running rows are skipped.
     */
    @Query("SELECT * FROM whatsapp_messages WHERE transcriptionStatus IN ('pending','failed') AND opusFilePath IS NOT NULL")
    suspend fun unfinishedAudio(): List<WhatsAppMessage>

    /**
     * Emits one status string per pending or running row, so the list size counts work in flight;
     * empty when there is none.
     */
    @Query("SELECT transcriptionStatus FROM whatsapp_messages WHERE transcriptionStatus IN ('pending','running')")
    fun observeAudioStatus(): Flow<List<String>>

    @Query("UPDATE whatsapp_messages SET opusFilePath = :path WHERE id = :id")
    suspend fun attachAudio(id: Long, path: String)

    /**
     * Returns rows changed: 0 when no message has that id.
     */
    @Query("UPDATE whatsapp_messages SET transcriptionStatus = :status, transcriptionText = :text WHERE id = :id")
    suspend fun updateTranscription(id: Long, status: String, text: String?): Int

    @Query("SELECT COUNT(*) FROM whatsapp_messages WHERE transcriptionStatus = 'pending'")
    suspend fun countPending(): Int

    @Query("DELETE FROM whatsapp_messages WHERE threadId = :threadId")
    suspend fun deleteThread(threadId: String): Int
}
