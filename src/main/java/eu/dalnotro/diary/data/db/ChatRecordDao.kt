/*
 * Room DAO over chat_records that lets callers watch or read every row in ascending id order,
 * insert a batch, or wipe the table.
 */
package eu.dalnotro.diary.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatRecordDao {

    @Query("SELECT * FROM chat_records ORDER BY id ASC")
    fun observeAll(): Flow<List<ChatRecord>>

    @Query("SELECT * FROM chat_records ORDER BY id ASC")
    suspend fun getAll(): List<ChatRecord>

    /**
     * With REPLACE, a record whose id already exists overwrites that row instead of failing the
     * insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(records: List<ChatRecord>)

    @Query("DELETE FROM chat_records")
    suspend fun clear()
}
