/*
 * Serializable payload pairing a model name with its ordered chat messages.
 */
package eu.dalnotro.diary.ai

import kotlinx.serialization.Serializable

@Serializable
data class ChatRequest(
    val model: String,
    val messages: List<ChatMessage>,
)
