/*
 * Messages gathered under one thread key, which the parser keeps ordered by time.
 */
package eu.dalnotro.diary.import_

data class ParsedThread(
    val threadId: String,
    val messages: List<ParsedMessage>
)
