/*
 * Turns exported WhatsApp chat logs, given as plain text or as a ZIP archive, into threads of
 * messages. parseTxt feeds each line to parseLine, which accepts a dated "sender: text" header
 * through a regex and parseTimestamp, while any other line extends the previous message. parseZip
 * pulls out the chat text and the .opus voice notes, runs parseTxt on the text, then swaps each
 * message's voice-note name for the path of the copied file.
 */
package eu.dalnotro.diary.import_

import java.io.File
import java.io.InputStream
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipInputStream

class WhatsAppParser {

    /**
     * Formats are tried in order and the first full match wins; for each time style the
     * month-first formats come before the day-first ones, so 03/04/23 reads as March 4, in the
     * default time zone.
     */
    private val dateFormats = listOf(
        SimpleDateFormat("MM/dd/yy, h:mm a", Locale.US),
        SimpleDateFormat("MM/dd/yyyy, h:mm a", Locale.US),
        SimpleDateFormat("dd/MM/yy, h:mm a", Locale.US),
        SimpleDateFormat("dd/MM/yyyy, h:mm a", Locale.US),
        SimpleDateFormat("MM/dd/yy, h:mm:ss a", Locale.US),
        SimpleDateFormat("MM/dd/yyyy, h:mm:ss a", Locale.US),
        SimpleDateFormat("dd/MM/yy, h:mm:ss a", Locale.US),
        SimpleDateFormat("dd/MM/yyyy, h:mm:ss a", Locale.US),
        SimpleDateFormat("MM/dd/yy, HH:mm:ss", Locale.US),
        SimpleDateFormat("MM/dd/yyyy, HH:mm:ss", Locale.US),
        SimpleDateFormat("dd/MM/yy, HH:mm:ss", Locale.US),
        SimpleDateFormat("dd/MM/yyyy, HH:mm:ss", Locale.US),
        SimpleDateFormat("MM/dd/yy, HH:mm", Locale.US),
        SimpleDateFormat("MM/dd/yyyy, HH:mm", Locale.US),
        SimpleDateFormat("dd/MM/yy, HH:mm", Locale.US),
        SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.US),
        SimpleDateFormat("yyyy-MM-dd, HH:mm", Locale.US)
    )

    /**
     * With threadId the result is one thread of all messages, sorted by time and then by sender;
     * without it there is one thread per sender. Input with no recognised header gives an empty
     * list.
     */
    fun parseTxt(text: String, threadId: String? = null): List<ParsedThread> {
        if (text.isBlank()) return emptyList()

        val messages = mutableListOf<ParsedMessage>()
        var currentMessage: ParsedMessage? = null

        for (line in text.lines()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue

            // Non-header lines are joined to the current message with a newline; lines before the
            // first header have nothing to join and are dropped.
            val parsed = parseLine(trimmed)
            if (parsed != null) {
                currentMessage?.let { messages.add(it) }
                currentMessage = parsed
            } else {
                currentMessage?.let { msg ->
                    currentMessage = msg.copy(messageText = msg.messageText + "\n" + trimmed)
                }
            }
        }
        currentMessage?.let { messages.add(it) }

        return if (threadId != null) {
            if (messages.isEmpty()) emptyList()
            else listOf(ParsedThread(threadId, messages.sortedWith(compareBy({ it.timestampMs }, { it.person }))))
        } else {
            groupIntoThreads(messages)
        }
    }

    /**
     * Every file entry is read fully into memory, keyed by its path in the archive; closing
     * zipStream also closes inputStream.
     */
    fun parseZip(inputStream: InputStream, attachmentDir: File? = null, threadId: String? = null): List<ParsedThread> {
        val entries = mutableMapOf<String, ByteArray>()
        val zipStream = ZipInputStream(inputStream)
        try {
            var entry = zipStream.nextEntry
            while (entry != null) {
                val name = entry.name
                if (!entry.isDirectory) {
                    entries[name] = zipStream.readBytes()
                }
                entry = zipStream.nextEntry
            }
        } finally {
            zipStream.close()
        }

        // Prefers an entry ending in chat.txt, otherwise the first .txt entry in archive order.
        val chatTxtEntry = entries.keys.firstOrNull { it.endsWith("chat.txt", ignoreCase = true) }
            ?: entries.keys.firstOrNull { it.endsWith(".txt", ignoreCase = true) }
        if (chatTxtEntry == null) return emptyList()

        val chatContent = entries[chatTxtEntry] ?: return emptyList()
        val threads = parseTxt(String(chatContent, Charsets.UTF_8), threadId)

        // Extract opus files to attachment directory
        attachmentDir?.mkdirs()
        val opusFiles = entries.filter { (name, _) -> name.endsWith(".opus", ignoreCase = true) }
        val fileNameMap = mutableMapOf<String, String>()
        // Each voice note is written to attachmentDir under a random UUID name; without a
        // directory nothing is written and the map keeps the entry path.
        for ((name, data) in opusFiles) {
            val outputFile = attachmentDir?.let {
                File(it, "${UUID.randomUUID()}.opus").also { f -> f.writeBytes(data) }
            }
            fileNameMap[name] = outputFile?.absolutePath ?: name
        }

        // Update message opusFileName to absolute path
        if (opusFiles.isEmpty()) return threads
        val opusNames = entries.keys.filter { it.endsWith(".opus", ignoreCase = true) }
        // A message's voice-note name is compared, ignoring case, with the base name of each .opus
        // entry; the first match supplies the copied path, otherwise the name stays as it was.
        return threads.map { thread ->
            ParsedThread(thread.threadId, thread.messages.map { msg ->
                val match = opusNames.firstOrNull { fileName ->
                    msg.opusFileName != null && File(fileName).name.equals(msg.opusFileName, ignoreCase = true)
                }
                val absolutePath = match?.let { fileNameMap[it] } ?: msg.opusFileName
                msg.copy(opusFileName = absolutePath)
            })
        }
    }

    private fun parseLine(line: String): ParsedMessage? {
        // Removes the left-to-right mark and turns no-break spaces into plain ones, because \s in
        // the pattern would not match them.
        val cleaned = line
            .replace("\u200e", "")
            .replace("\u202f", " ")
            .replace("\u00a0", " ")

        // Example: "[12/31/23, 9:05 PM] Sam: hi" yields date 12/31/23, time 9:05 PM, sender Sam
        // and text hi. The brackets and a "- " separator are optional, and lines without "name:"
        // don't match.
        val pattern = Regex("^\\[?(\\d{1,2}/\\d{1,2}/\\d{2,4}),\\s*(\\d{1,2}:\\d{2}(?::\\d{2})?(?:\\s*[AaPp][Mm])?)\\]?\\s*(?:-\\s*)?([^:]+):\\s*(.*)$")
        val match = pattern.find(cleaned) ?: return null

        val datePart = match.groupValues[1]
        val timePart = match.groupValues[2].uppercase(Locale.US)
        val dateTimeStr = "$datePart, $timePart"
        // A header whose timestamp fails to parse is treated as continuation text.
        val timestampMs = parseTimestamp(dateTimeStr) ?: return null
        val messageText = match.groupValues[4]
        // Angle brackets are excluded, so "<attached: a.opus>" yields a.opus.
        val opusMatch = Regex("[^\\s<>]+\\.opus", RegexOption.IGNORE_CASE).find(messageText)

        return ParsedMessage(
            person = match.groupValues[3].trim(),
            timestampMs = timestampMs,
            messageText = messageText,
            opusFileName = opusMatch?.value
        )
    }

    /**
     * Strict parsing rejects out-of-range fields, so 31/12/23 fails the month-first formats and
     * falls through to day-first. The position check rejects parses that leave trailing text.
     */
    private fun parseTimestamp(dateTimeStr: String): Long? {
        for (fmt in dateFormats) {
            fmt.isLenient = false
            val pos = ParsePosition(0)
            val date = fmt.parse(dateTimeStr, pos)
            if (date != null && pos.index == dateTimeStr.length) {
                return date.time
            }
        }
        return null
    }

    /**
     * Each sender's name becomes the thread id, and threads are ordered by their latest message,
     * newest first. Because sortedBy is stable, reversing leaves tied threads in reverse order of
     * first appearance.
     */
    private fun groupIntoThreads(messages: List<ParsedMessage>): List<ParsedThread> {
        if (messages.isEmpty()) return emptyList()

        val byPerson = messages.groupBy { it.person }
        return byPerson.map { (person, msgs) ->
            ParsedThread(person, msgs.sortedBy { it.timestampMs })
        }.sortedBy { thread ->
            thread.messages.maxOfOrNull { it.timestampMs } ?: 0L
        }.reversed()
    }
}
