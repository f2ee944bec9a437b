/*
 * Defines the Room database for diary entries, WhatsApp messages with full-text search, and chat
 * records, and hands out one shared instance. build creates that instance once under a lock,
 * encrypted through SQLCipher when a passphrase is given, and registers the step from schema
 * version 1 to 2. The migration must produce exactly the tables, indices, FTS table and triggers
 * Room expects for version 2, or Room's schema check fails when the database opens.
 */
package eu.dalnotro.diary.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import net.sqlcipher.database.SupportFactory

/**
 * Raising version needs a matching Migration. With exportSchema set to false, no schema file is
 * written.
 */
@Database(
    entities = [Entry::class, WhatsAppMessage::class, WhatsAppFts::class, ChatRecord::class],
    version = 2,
    exportSchema = false,
)
abstract class DiaryDatabase : RoomDatabase() {
    abstract fun entryDao(): EntryDao
    abstract fun whatsAppMessageDao(): WhatsAppMessageDao
    abstract fun chatRecordDao(): ChatRecordDao

    companion object {
        /**
         * Volatile makes an instance published by one thread visible to the unlocked first check
         * in build on other threads.
         */
        @Volatile private var INSTANCE: DiaryDatabase? = null

        /**
         * Uses double-checked locking, so only the first call's context and passphrase take
         * effect. Later calls return the cached instance and ignore both arguments.
         */
        fun build(context: Context, passphrase: ByteArray?): DiaryDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context, passphrase).also { INSTANCE = it }
            }
        }

        /**
         * Creates every table version 2 has beyond entries. Deleting an entry also deletes
         * whatsapp_messages rows whose sourceEntryId points to it.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS whatsapp_messages (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        threadId TEXT NOT NULL,
                        person TEXT NOT NULL,
                        messageText TEXT NOT NULL,
                        timestampMs INTEGER NOT NULL,
                        isFromMe INTEGER NOT NULL,
                        opusFilePath TEXT,
                        transcriptionStatus TEXT NOT NULL,
                        transcriptionText TEXT,
                        sourceEntryId INTEGER,
                        FOREIGN KEY (sourceEntryId) REFERENCES entries (id) ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                database.execSQL("CREATE INDEX IF NOT EXISTS index_whatsapp_messages_threadId ON whatsapp_messages (threadId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_whatsapp_messages_timestampMs ON whatsapp_messages (timestampMs)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_whatsapp_messages_sourceEntryId ON whatsapp_messages (sourceEntryId)")
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS chat_records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, speaker TEXT NOT NULL, name TEXT NOT NULL, text TEXT NOT NULL, isError INTEGER NOT NULL)"
                )
                // This is an external-content FTS4 table: it stores only the index and reads text
                // from whatsapp_messages through a docid equal to that table's rowid, so the
                // triggers below are what fill it.
                database.execSQL(
                    "CREATE VIRTUAL TABLE IF NOT EXISTS whatsapp_messages_fts USING FTS4(person TEXT NOT NULL, messageText TEXT NOT NULL, transcriptionText TEXT, tokenize=unicode61, content=`whatsapp_messages`)"
                )
                // The BEFORE triggers remove a row's old index entry and the AFTER triggers add
                // the new one, so an update is reindexed as a delete plus an insert. Without them,
                // searches would miss rows or return stale ones.
                database.execSQL(
                    "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_whatsapp_messages_fts_BEFORE_UPDATE BEFORE UPDATE ON whatsapp_messages BEGIN DELETE FROM whatsapp_messages_fts WHERE docid=OLD.rowid; END"
                )
                database.execSQL(
                    "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_whatsapp_messages_fts_BEFORE_DELETE BEFORE DELETE ON whatsapp_messages BEGIN DELETE FROM whatsapp_messages_fts WHERE docid=OLD.rowid; END"
                )
                database.execSQL(
                    "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_whatsapp_messages_fts_AFTER_UPDATE AFTER UPDATE ON whatsapp_messages BEGIN INSERT INTO whatsapp_messages_fts(docid,person,messageText,transcriptionText) VALUES(NEW.rowid,NEW.person,NEW.messageText,NEW.transcriptionText); END"
                )
                database.execSQL(
                    "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_whatsapp_messages_fts_AFTER_INSERT AFTER INSERT ON whatsapp_messages BEGIN INSERT INTO whatsapp_messages_fts(docid,person,messageText,transcriptionText) VALUES(NEW.rowid,NEW.person,NEW.messageText,NEW.transcriptionText); END"
                )
            }
        }

        private fun buildDatabase(context: Context, passphrase: ByteArray?): DiaryDatabase {
            val builder = Room.databaseBuilder(
                context.applicationContext,
                DiaryDatabase::class.java,
                "diary.db"
            )
                .addMigrations(MIGRATION_1_2)
            // With a passphrase, SQLCipher's SupportFactory opens the file encrypted under it, and
            // main-thread queries stay disallowed only in this branch.
            if (passphrase != null) {
                builder.openHelperFactory(SupportFactory(passphrase))
            } else {
                // Without a passphrase the database is opened unencrypted
                builder.allowMainThreadQueries()
            }
            return builder.build()
        }
    }
}
