/*
 * Writes the diary database to an encrypted file at a content URI and restores it from one. Export
 * reads entries, WhatsApp messages (with their audio file contents inlined as Base64) and chat
 * records in one Room transaction, serializes them to JSON and encrypts the bytes with AES-GCM
 * under a data key; import reverses these steps and passes the decoded data to restoreBackup
 * inside a transaction. The data key comes from keyProvider or is generated once, wrapped by the
 * androidx.security Keystore master key and kept in private SharedPreferences. Failures are
 * returned as BackupResult.Error rather than thrown.
 */
package eu.dalnotro.diary.backup

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import androidx.security.crypto.MasterKey
import eu.dalnotro.diary.data.db.DbKeyProvider
import eu.dalnotro.diary.data.db.DiaryDatabase
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Encrypted backup manager that uses a Keystore-wrapped AES data key to encrypt
 * the backup file itself. The database is obtained from databaseFactory on every call.
 */
class EncryptedBackupManager(
    val context: Context,
    /** Defaults to building from DiaryDatabase + DbKeyProvider. */
    private val databaseFactory: () -> DiaryDatabase = {
        DiaryDatabase.build(context, DbKeyProvider(context).getOrCreatePassphrase())
    },
    /** When null, a Keystore-wrapped key is used. */
    private val keyProvider: (() -> SecretKey)? = null,
) {

    private val prefsName = "diary_backup"
    private val wrappedDataKeyPref = "wrapped_data_key"

    // ignoreUnknownKeys lets import accept JSON carrying fields that BackupData does not declare.
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /** Gets or creates the Keystore-wrapped AES data key used to encrypt the backup file. */
    private fun getOrCreateDataKey(): SecretKey {
        // With keyProvider set, SharedPreferences and the Keystore are never touched, so
        // hasBackupKey can report false while backups still work.
        keyProvider?.let { return it() }

        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val existing = prefs.getString(wrappedDataKeyPref, null)
        if (existing != null) {
            return unwrapDataKey(existing)
        }

        val newKey = KeyGenerator.getInstance("AES").apply {
            init(256)
        }.generateKey()

        val wrapped = wrapDataKey(newKey)
        // commit() writes synchronously and reports success; a key that was used but never stored
        // would make that backup undecryptable, so failure throws here and the caller turns it
        // into an Error.
        val saved = prefs.edit().putString(wrappedDataKeyPref, wrapped).commit()
        check(saved) { "Could not save backup key" }
        return newKey
    }

    /** Wraps the data key using the androidx.security Keystore master key. */
    private fun wrapDataKey(dataKey: SecretKey): String {
        // Building the MasterKey makes sure the Keystore master key exists
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        val keyStore = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Looks up the master key by the alias androidx.security uses; the cast throws if the
        // alias is missing.
        val masterSecretKey = keyStore.getKey("_androidx_security_master_key_", null) as SecretKey

        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, masterSecretKey)
        }
        val wrapped = cipher.doFinal(dataKey.encoded)
        val iv = cipher.iv
        // Stored layout is IV followed by GCM ciphertext plus tag; unwrapDataKey assumes the
        // Keystore-chosen IV is 12 bytes.
        val combined = iv + wrapped
        return android.util.Base64.encodeToString(combined, android.util.Base64.NO_WRAP)
    }

    /** Unwraps the data key using the androidx.security Keystore master key. */
    private fun unwrapDataKey(wrappedBase64: String): SecretKey {
        val combined = android.util.Base64.decode(wrappedBase64, android.util.Base64.NO_WRAP)
        // Splits the layout written by wrapDataKey: bytes 0–11 are the IV, the rest is the wrapped
        // key and tag.
        val iv = combined.copyOfRange(0, 12)
        val wrapped = combined.copyOfRange(12, combined.size)

        // Building the MasterKey makes sure the Keystore master key exists
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        val keyStore = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val masterSecretKey = keyStore.getKey("_androidx_security_master_key_", null) as SecretKey

        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, masterSecretKey, GCMParameterSpec(128, iv))
        }
        val decrypted = cipher.doFinal(wrapped)
        // Decrypting a 256-bit key yields 32 raw bytes, rebuilt as an AES key spec.
        return javax.crypto.spec.SecretKeySpec(decrypted, "AES")
    }

    private fun encryptData(plaintext: ByteArray, dataKey: SecretKey): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A fresh random IV per export is needed because reusing an IV with the same GCM key
        // breaks its security; output size is 12 + plaintext + 16, so 1000 JSON bytes become 1028.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        cipher.init(Cipher.ENCRYPT_MODE, dataKey, GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(plaintext)
        return iv + ciphertext
    }

    private fun decryptData(combined: ByteArray, dataKey: SecretKey): ByteArray {
        // 12-byte IV plus 16-byte GCM tag at minimum
        require(combined.size >= 28) { "Invalid backup" }
        val iv = combined.copyOfRange(0, 12)
        val ciphertext = combined.copyOfRange(12, combined.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, dataKey, GCMParameterSpec(128, iv))
        // doFinal checks the tag and throws on a wrong key or altered file, which importFromUri
        // reports as an Error.
        return cipher.doFinal(ciphertext)
    }

    suspend fun exportToUri(uri: Uri): BackupResult = withContext(Dispatchers.IO) {
        try {
            val db = databaseFactory()
            val entryDao = db.entryDao()
            val whatsAppDao = db.whatsAppMessageDao()
            // One transaction gives a consistent snapshot across the three tables.
            val backupData = db.withTransaction {
                val entries = entryDao.getAll().map { entry ->
                    BackupEntry(
                        title = entry.title,
                        body = entry.body,
                        createdAt = entry.createdAt,
                        updatedAt = entry.updatedAt,
                    )
                }
                // Messages whose audio path is null, missing or not a regular file get null audio;
                // existing files are read whole into memory.
                val messages = whatsAppDao.getAllMessages().map { msg ->
                    val audio = msg.opusFilePath?.let { path ->
                        java.io.File(path).takeIf { it.isFile }?.let { file ->
                            android.util.Base64.encodeToString(
                                file.readBytes(),
                                android.util.Base64.NO_WRAP,
                            )
                        }
                    }
                    BackupWhatsAppMessage(
                        threadId = msg.threadId,
                        person = msg.person,
                        messageText = msg.messageText,
                        timestampMs = msg.timestampMs,
                        isFromMe = msg.isFromMe,
                        transcriptionStatus = msg.transcriptionStatus,
                        transcriptionText = msg.transcriptionText,
                        opusBase64 = audio,
                    )
                }
                val records = db.chatRecordDao().getAll()
                BackupData(entries = entries, whatsAppMessages = messages, chats = records)
            }
            val jsonStr = json.encodeToString(BackupData.serializer(), backupData)
            val plain = jsonStr.toByteArray(Charsets.UTF_8)
            // The first export creates and stores the data key, after the data has been gathered.
            val dataKey = getOrCreateDataKey()
            val encrypted = encryptData(plain, dataKey)
            // A null stream makes the elvis branch return an Error from withContext.
            context.contentResolver.openOutputStream(uri)?.use { out ->
                out.write(encrypted)
            } ?: return@withContext BackupResult.Error("could not open output stream")
            BackupResult.Success
        } catch (e: Exception) {
            BackupResult.Error("Backup export failed", e)
        }
    }

    suspend fun importFromUri(uri: Uri): BackupResult = withContext(Dispatchers.IO) {
        try {
            val data = context.contentResolver.openInputStream(uri)?.use { input ->
                input.readBytes()
            } ?: return@withContext BackupResult.Error("could not open input stream")

            // If no key is stored, a new one is created here, and decryption of an older backup
            // then fails on the tag check.
            val dataKey = getOrCreateDataKey()
            val decrypted = decryptData(data, dataKey)
            val backupData = json.decodeFromString(
                BackupData.serializer(),
                String(decrypted, Charsets.UTF_8)
            )

            // The version is checked only after decryption and parsing succeed.
            require(backupData.version == 1) { "Unsupported backup version" }

            val db = databaseFactory()
            val entryDao = db.entryDao()
            val whatsAppDao = db.whatsAppMessageDao()
            // Running restoreBackup in a transaction rolls back its database writes through db if
            // it throws.
            db.withTransaction {
                restoreBackup(
                    database = db,
                    data = backupData,
                    entriesDao = entryDao,
                    whatsAppDao = whatsAppDao,
                    backupManager = this@EncryptedBackupManager,
                )
            }

            BackupResult.Success
        } catch (e: Exception) {
            BackupResult.Error("Backup could not be verified or restored", e)
        }
    }

    // Checks only the stored wrapped key, not keyProvider.
    fun hasBackupKey(): Boolean {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        return prefs.contains(wrappedDataKeyPref)
    }
}
