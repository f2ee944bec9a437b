package eu.dalnotro.diary.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One WhatsApp message.
 *
 * - Audio messages carry an [opusFilePath]; [transcriptionStatus] starts
 *   as "pending" and [transcriptionText] is filled in later.
 * - [sourceEntryId] optionally links the message to a diary entry.
 */
@Entity(
    tableName = "whatsapp_messages",
    foreignKeys = [
        ForeignKey(
            entity = Entry::class,
            parentColumns = ["id"],
            childColumns = ["sourceEntryId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("threadId"), Index("timestampMs"), Index("sourceEntryId")],
)
data class WhatsAppMessage(

    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val threadId: String,
    val person: String,
    val messageText: String,
    val timestampMs: Long,
    val isFromMe: Boolean = false,

    // Audio linkage
    val opusFilePath: String? = null,
    val transcriptionStatus: String = "pending",
    val transcriptionText: String? = null,

    // Provenance
    val sourceEntryId: Long? = null
)
