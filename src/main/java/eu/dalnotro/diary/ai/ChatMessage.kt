/*
 * One serializable chat turn: a role string and its text.
 */
package eu.dalnotro.diary.ai

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val role: String,
    val content: String,
)
