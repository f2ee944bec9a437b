/*
 * Runs parseDocumentThreads on the IO dispatcher and publishes either the parsed threads or the
 * failure message into Compose state. It then resets the busy flag.
 */
package eu.dalnotro.diary.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import eu.dalnotro.diary.import_.ParsedThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickDocumentImport(
    context: Context,
    uri: Uri,
    zipMagicBytes: ByteArray,
    viewModel: AppViewModel,
    importedThreads: MutableState<List<ParsedThread>>,
    importError: MutableState<String?>,
    isImporting: MutableState<Boolean>
) {
    try {
        val parsed = withContext(Dispatchers.IO) {
            parseDocumentThreads(context, uri, zipMagicBytes, viewModel)
        }
        // The list is replaced only on success, so a failed import leaves the previous threads
        // shown.
        importedThreads.value = parsed
    } catch (error: Exception) {
        // Messages raised by error or require during parsing reach the UI here.
        importError.value = error.message ?: "Import failed"
    } finally {
        isImporting.value = false
    }
}
