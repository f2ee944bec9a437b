/*
 * Supplies the per-install database passphrase: getOrCreatePassphrase either unwraps the stored
 * string or generates, wraps and stores a new one. wrapKey and unwrapKey share one layout, a
 * 12-byte IV followed by the AES-GCM ciphertext, Base64-encoded without line breaks, so any change
 * to one must be mirrored in the other. The only state that lasts between calls is the stored
 * string in shared preferences and the Keystore key.
 */
package eu.dalnotro.diary.data.db

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Provides a 256-bit SQLCipher passphrase that is stable per install.
 *
 * Strategy:
 *  1. Generate a random 32-byte passphrase on first use.
 *  2. Wrap it with AES-GCM using a 256-bit key held in the Android Keystore.
 *  3. Store the wrapped passphrase (IV + ciphertext, Base64) in shared preferences
 *     and unwrap it on subsequent launches.
 */
class DbKeyProvider(private val context: Context) {

    /**
     * The same file name is passed both to plain shared preferences and to
     * EncryptedSharedPreferences.create.
     */
    private val prefsName     = "diary_db"
    private val keyAlias      = "diary_db_key"
    private val wrappedKeyPrefKey = "wrapped_db_passphrase"

    /**
     * Returns 32 raw bytes. Exceptions from Base64 decoding, the Keystore lookup or GCM decryption
     * in unwrapKey reach the caller, and nothing here generates a replacement passphrase.
     */
    fun getOrCreatePassphrase(): ByteArray {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val stored = prefs.getString(wrappedKeyPrefKey, null)

        return if (stored != null) {
            unwrapKey(stored)
        } else {
            val passphrase = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val wrapped = wrapKey(passphrase)
            // apply() writes asynchronously, so the caller gets the new passphrase before the
            // write is certain to be on disk.
            prefs.edit().putString(wrappedKeyPrefKey, wrapped).apply()
            passphrase
        }
    }

    private fun wrapKey(passphrase: ByteArray): String {
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .apply { setUserAuthenticationRequired(false) }
            .build()

        // getOrCreate generates the Keystore key from the spec if it is absent and returns the
        // alias looked up below.
        val wrappingKeyAlias = MasterKeys.getOrCreate(spec)

        EncryptedSharedPreferences.create(
            prefsName,
            wrappingKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        // Encrypt the passphrase with the Keystore key; output is IV followed by ciphertext
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val wrappingKey = keyStore.getKey(wrappingKeyAlias, null) as SecretKey
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Each wrap uses a fresh random 12-byte IV and a 128-bit tag. A 32-byte passphrase gives
        // 48 bytes of ciphertext, 60 bytes combined and 80 Base64 characters.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey, GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(passphrase)
        val combined = ByteArray(iv.size + ciphertext.size)
        System.arraycopy(iv, 0, combined, 0, iv.size)
        System.arraycopy(ciphertext, 0, combined, iv.size, ciphertext.size)
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    private fun unwrapKey(wrappedBase64: String): ByteArray {
        val combined = Base64.decode(wrappedBase64, Base64.NO_WRAP)
        // Splits at byte 12 to match the IV length written by wrapKey. Input shorter than 12 bytes
        // makes copyOfRange throw.
        val iv = combined.copyOfRange(0, 12)
        val ciphertext = combined.copyOfRange(12, combined.size)
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val wrappingKey = keyStore.getKey(keyAlias, null) as SecretKey
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, wrappingKey, GCMParameterSpec(128, iv))
        // doFinal checks the GCM tag and throws AEADBadTagException if the data or the key does
        // not match.
        return cipher.doFinal(ciphertext)
    }
}
