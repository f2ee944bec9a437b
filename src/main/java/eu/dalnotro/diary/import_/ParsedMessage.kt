/*
 * One chat line as parsed: sender, epoch-millisecond time, text and an optional voice-note name.
 */
package eu.dalnotro.diary.import_

data class ParsedMessage(
    val person: String,
    val timestampMs: Long,
    val messageText: String,
    val isFromMe: Boolean = false,
    val opusFileName: String? = null
)
