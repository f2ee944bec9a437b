/*
 * Room entity for one diary entry in table entries; an id of 0 lets SQLite assign the key.
 */
package eu.dalnotro.diary.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "entries")
data class Entry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val body: String,
    val createdAt: Long,
    val updatedAt: Long,
)
