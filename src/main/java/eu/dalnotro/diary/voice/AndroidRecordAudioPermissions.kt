/*
 * Answers whether RECORD_AUDIO is currently granted by asking the platform, and delegates the
 * actual request to a callback injected by the caller.
 */
package eu.dalnotro.diary.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class AndroidRecordAudioPermissions(
    private val context: Context,
    private val requestRecordAudio: () -> Boolean,
) : RecordAudioPermissions {
    override val hasRecordAudio: Boolean
        get() = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The result is whatever the injected callback returns.
     */
    override suspend fun requestRecordAudio(): Boolean = requestRecordAudio.invoke()
}
