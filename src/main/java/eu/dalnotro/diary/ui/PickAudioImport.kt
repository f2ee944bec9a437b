/*
 * Runs an audio import on the IO dispatcher while driving two Compose states. The busy flag is set
 * and the old error is cleared first. Any exception's message is stored, and the flag is always
 * reset.
 */
package eu.dalnotro.diary.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickAudioImport(
    isImporting: MutableState<Boolean>,
    importError: MutableState<String?>,
    viewModel: AppViewModel,
    uris: List<Uri>,
    context: Context
) {
    isImporting.value = true
    importError.value = null
    try {
        withContext(Dispatchers.IO) { importAudioUris(viewModel, uris, context) }
    } catch (error: Exception) {
        // A message-less exception shows this fallback text.
        importError.value = error.message ?: "Audio import failed"
    } finally {
        isImporting.value = false
    }
}
