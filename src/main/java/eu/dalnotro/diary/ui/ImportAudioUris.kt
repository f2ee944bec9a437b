/*
 * Turns picked content URIs into stored voice notes. Each URI is copied to a new, uniquely named
 * file and wrapped as a ParsedMessage. All messages are saved together through saveImport, and
 * each returned id and path becomes an opus work request that is enqueued at once. An empty list
 * returns before the folder is created.
 */
package eu.dalnotro.diary.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.work.WorkManager
import eu.dalnotro.diary.import_.ParsedMessage
import eu.dalnotro.diary.import_.ParsedThread
import eu.dalnotro.diary.import_.opusWorkRequest
import java.io.File
import java.util.UUID

/**
 * Copies each picked audio file into the app's storage and saves it as a voice note of one
 * "Imported audio" thread, then queues its transcription, as parseDocumentThreads does.
 */
internal suspend fun importAudioUris(viewModel: AppViewModel, uris: List<Uri>, context: Context) {
    if (uris.isEmpty()) return
    val dir = File(context.filesDir, "imports/audio").apply { mkdirs() }
    // The name comes from the provider's display-name column, then from the URI's last path
    // segment, then from "Audio". It becomes the message text and supplies the file extension:
    // "note.m4a" gives a .m4a file, and a name with no dot gives .opus.
    val messages = uris.map { uri ->
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment ?: "Audio"
        val file = File(dir, "${UUID.randomUUID()}.${name.substringAfterLast('.', "opus")}")
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        } ?: error("Could not open $name")
        ParsedMessage(
            person = "Me",
            timestampMs = System.currentTimeMillis(),
            messageText = name,
            isFromMe = true,
            opusFileName = file.absolutePath,
        )
    }
    val saved = viewModel.diaryRepository.saveImport(listOf(ParsedThread("Imported audio", messages)))
    WorkManager.getInstance(context).enqueue(saved.map { (messageId, path) -> opusWorkRequest(messageId, path) })
}
