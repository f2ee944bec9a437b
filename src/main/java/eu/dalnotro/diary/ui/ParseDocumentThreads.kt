/*
 * Reads a picked document fully into memory and parses it as a WhatsApp export: a ZIP archive with
 * attachments, or plain UTF-8 text. The threads are saved through the repository, and conversion
 * work is queued for each saved voice message before the threads are returned.
 */
package eu.dalnotro.diary.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.work.WorkManager
import eu.dalnotro.diary.import_.ParsedThread
import eu.dalnotro.diary.import_.WhatsAppParser
import eu.dalnotro.diary.import_.opusWorkRequest
import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID

internal suspend fun parseDocumentThreads(
    context: Context,
    uri: Uri,
    zipMagicBytes: ByteArray,
    viewModel: AppViewModel
): List<ParsedThread> {
    // A null stream from the resolver becomes an IllegalStateException through error, whose
    // message callers show to the user.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("Could not open selected file")
    val parser = WhatsAppParser()
    // The name loses only its last extension, so "Chat.backup.zip" becomes "Chat.backup". A
    // missing cursor, empty row or null column falls back to "WhatsApp import".
    val displayName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0)?.substringBeforeLast('.') else null
    } ?: "WhatsApp import"
    // A leading ZIP signature means an exported archive rather than a plain chat text file
    val parsed = when {
        // Files under four bytes skip the signature check and are parsed as text.
        bytes.size >= 4 && bytes.take(4).toByteArray().contentEquals(zipMagicBytes) -> {
            parser.parseZip(
                inputStream = ByteArrayInputStream(bytes),
                attachmentDir = File(context.filesDir, "imports/${UUID.randomUUID()}"),
                threadId = displayName
            )
        }
        else -> parser.parseTxt(bytes.toString(Charsets.UTF_8), displayName)
    }
    // An empty result throws an IllegalArgumentException, so nothing is saved.
    require(parsed.isNotEmpty()) { "No WhatsApp messages found in this file" }
    // Each returned entry pairs a message id with the audio file path used for its work request.
    val savedAudio = viewModel.diaryRepository.saveImport(parsed)
    // One opus work request per saved voice message; skipped entirely when none was saved.
    if (savedAudio.isNotEmpty()) {
        WorkManager.getInstance(context).enqueue(
            savedAudio.map { (messageId, path) -> opusWorkRequest(messageId, path) }
        )
    }
    return parsed
}
