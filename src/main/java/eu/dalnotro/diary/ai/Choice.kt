package eu.dalnotro.diary.ai

import kotlinx.serialization.Serializable

/**
 * One entry of ChatResponse.choices, holding a single Message.
 */
@Serializable data class Choice(val message: Message)
