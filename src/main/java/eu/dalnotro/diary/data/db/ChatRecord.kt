/*
 * Room entity, also serializable with kotlinx.serialization, for one chat message row in
 * chat_records; an id of 0 lets SQLite assign the key on insert.
 */
package eu.dalnotro.diary.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "chat_records")
data class ChatRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val speaker: String,
    val name: String,
    val text: String,
    val isError: Boolean = false,
)
