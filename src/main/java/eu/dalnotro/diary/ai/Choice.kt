package eu.dalnotro.diary.ai

import kotlinx.serialization.Serializable

/**
 * One entry of ChatResponse.choices, holding a single ChatMessage.
 */
@Serializable data class Choice(val message: ChatMessage)
