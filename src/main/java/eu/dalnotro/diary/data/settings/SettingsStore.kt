package eu.dalnotro.diary.data.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Thin wrapper around [EncryptedSharedPreferences] (security-crypto).
 * Preference names are encrypted with AES-256-SIV and values with
 * AES-256-GCM, under a MasterKey in the Android Keystore.
 *
 * Lazy so the constructor is free; SharedPreferences are only created on
 * first [prefs] access.
 */
class SettingsStore(private val context: Context) : SettingsSource {

    companion object {
        /**
         * Stored preference names; renaming one orphans the value already saved under it.
         */
        private const val KEY_OPENROUTER_1 = "openRouterKey1"
        private const val KEY_OPENROUTER_2 = "openRouterKey2"
        private const val KEY_DEEPSEEK    = "deepSeekKey"
        private const val KEY_ONBOARDING_SEEN = "onboardingSeen"
    }

    /**
     * First access builds the Keystore master key and opens the file, doing disk and Keystore work
     * on the calling thread.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Keep the file name and both schemes fixed; changing them leaves stored values unreadable
        // or lost.
        EncryptedSharedPreferences.create(
            context,
            "diary_secure_settings",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /** Null or blank means “not set”. */
    override val openRouterKey1: String?
        get() = getString(KEY_OPENROUTER_1)

    override val openRouterKey2: String?
        get() = getString(KEY_OPENROUTER_2)

    override val deepSeekKey: String?
        get() = getString(KEY_DEEPSEEK)

    /**
     * Blank values read back as null, matching putString, which never stores them.
     */
    private fun getString(key: String): String? =
        prefs.getString(key, null)?.takeIf { it.isNotBlank() }

    fun setOpenRouterKey1(key: String?) = putString(KEY_OPENROUTER_1, key)
    fun setOpenRouterKey2(key: String?) = putString(KEY_OPENROUTER_2, key)
    fun setDeepSeekKey(key: String?)    = putString(KEY_DEEPSEEK, key)

    private fun putString(key: String, value: String?) {
        val e = prefs.edit()
        // Null or blank removes the entry instead of storing it.
        if (value.isNullOrBlank()) e.remove(key) else e.putString(key, value)
        e.apply()
    }

    /** True if at least one LLM key is configured. */
    fun hasAnyKey(): Boolean =
        openRouterKey1 != null || openRouterKey2 != null || deepSeekKey != null

    /** Wipe everything. */
    fun clearAll() {
        // Also resets the onboarding flag, not just the API keys.
        prefs.edit().clear().apply()
    }

    // Onboarding
    fun hasSeenOnboarding(): Boolean = prefs.getBoolean(KEY_ONBOARDING_SEEN, false)
    fun markOnboardingSeen() { prefs.edit().putBoolean(KEY_ONBOARDING_SEEN, true).apply() }

    /** Safe debug output (never logs raw keys). */
    override fun toString(): String =
        "SettingsStore(hasKeys=${hasAnyKey()})"
}
