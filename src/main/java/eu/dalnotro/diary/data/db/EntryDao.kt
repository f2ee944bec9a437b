/*
 * Room data-access contract for diary entries: a live newest-first list, lookup by id, substring
 * search, writes and an unordered full read. Writes through this DAO make observeAll emit again.
 */
package eu.dalnotro.diary.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface EntryDao {

    /**
     * Re-queries and emits a fresh list whenever the entries table changes.
     */
    @Query("SELECT * FROM entries ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<Entry>>

    @Query("SELECT * FROM entries WHERE id = :id")
    suspend fun getById(id: Long): Entry?

    @Query("""
        SELECT * FROM entries
        WHERE title  LIKE '%' || :query || '%'
           OR body   LIKE '%' || :query || '%'
        ORDER BY createdAt DESC
    """)
    /**
     * Substring match on title or body; % and _ inside query act as LIKE wildcards, and
     * ASCII letters match regardless of case.
     */
    suspend fun search(query: String): List<Entry>

    /**
     * With REPLACE, an entry whose id already exists overwrites that row; returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: Entry): Long

    @Update
    suspend fun update(entry: Entry): Int

    /**
     * Returns rows removed, 0 if none; messages linked by sourceEntryId go too through their
     * CASCADE key.
     */
    @Query("DELETE FROM entries WHERE id = :id")
    suspend fun deleteById(id: Long): Int

    @Query("SELECT * FROM entries")
    suspend fun getAll(): List<Entry>
}
