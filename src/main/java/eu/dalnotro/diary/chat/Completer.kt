/*
 * Gets a model reply, as a suspend call, from a list of chat messages.
 */
package eu.dalnotro.diary.chat

import eu.dalnotro.diary.ai.ChatMessage
import eu.dalnotro.diary.ai.RouterResult

fun interface Completer {
    suspend fun complete(messages: List<ChatMessage>): RouterResult
}
