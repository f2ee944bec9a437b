/*
 * Holds one persona: a stable id, a display name and its system prompt.
 */
package eu.dalnotro.diary.ai

data class Friend(
    val id: String,
    val name: String,
    val systemPrompt: String
)
